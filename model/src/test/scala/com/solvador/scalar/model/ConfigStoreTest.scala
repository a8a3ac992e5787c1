/*
 * Tests the configuration DAOs against the H2 config database: context values and their audit
 * rows, the lookup, validation and column lookup tables, and the checksums stored per MPS key.
 */
package com.solvador.scalar.model

import java.sql.Timestamp

import com.solvador.scalar.h2.h2utils._
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import slick.jdbc.H2Profile.api._
import com.github.tototoshi.slick.H2JodaSupport._

class ConfigStoreTest {
  import Fixture.{ await, eventually }
  // Touching Fixture initialises the databases and stores the loader rows before any DAO is used.
  Fixture.ready()

  private val audit = TableQuery[AuditContextTable]

  @Test def storesContextWithItsAuditTrail(): Unit = {
    await(ContextTableDao.addContext("Common", "c1"))
    await(ContextTableDao.addContext("m/p/s", "v1"))
    // A second add under the same key replaces the value, so a read returns v2.
    await(ContextTableDao.addContext("m/p/s", "v2"))
    assertTrue(ContextTableDao.contextExists("m/p/s"))
    assertFalse(ContextTableDao.contextExists("none"))
    val (value, modified) = await(ContextTableDao.getContextForKey("m/p/s"))
    assertEquals("v2", value)
    assertEquals(Seq("m/p/s"), await(ContextTableDao.getMpsKeys()))
    // Passing the stored modification time gives None; passing a time one millisecond earlier
    // returns the value, so only strictly newer changes count.
    assertEquals(None, await(ContextTableDao.getModifiedContext("m/p/s", modified)))
    assertEquals(Some(("v2", modified)), await(ContextTableDao.getModifiedContext("m/p/s", new Timestamp(modified.getTime - 1))))
    // The audit rows are written through callbacks that finish in no fixed order, so the check is
    // retried; only the m/p/s key is expected there, holding its latest value.
    eventually(assertEquals(Seq(("m/p/s", "v2")), await(ContextTableDao.database.run(audit.map(a => (a.key, a.mutable_value)).result))))
    await(AuditContextDao.insertModifiedContext("old", "v0", new DateTime().minusMonths(2)))
    // The row dated two months back is the one removed.
    assertEquals(1, await(AuditContextDao.deleteMonthOld()))
    assertEquals(1, await(ContextTableDao.deleteKey("Common")))
    assertEquals(1, await(ContextTableDao.deleteAll()))
  }

  @Test def readsLookupValidationAndColumnLookups(): Unit = {
    await(LookupTableDao.database.run(DBIO.seq(
      TableQuery[LookupTable] += (("k", "e/m/p/s", "looked-up")),
      TableQuery(new ValidateTable(_)) += (("k", "e/m/p/s", "valid")),
      TableQuery[ColLookup] ++= Seq(("e1", "k", 0, "v0"), ("e1", "k", 1, "v1"), ("e2", "j", 0, "w0")))))
    assertEquals(Some("looked-up"), LookupTableDao.getFirstValueForKey("k", "e/m/p/s"))
    assertEquals(None, LookupTableDao.getFirstValueForKey("k", "x/m/p/s"))
    assertEquals(Some("valid"), ValidateTableDao.getValuesForKey("k", "e/m/p/s"))
    // Column lookups are grouped by their first column, then keyed by LookupKey of key and index.
    assertEquals(Map("e1" -> Map(LookupKey("k", 0) -> "v0", LookupKey("k", 1) -> "v1"), "e2" -> Map(LookupKey("j", 0) -> "w0")),
      ColLookupTableDao.loadLookupValue())
  }

  @Test def storesSplChecksums(): Unit = {
    val ts = new Timestamp(1000L)
    await(SplTableDao.insert("m/p/s", "abc", ts))
    assertEquals(Some("abc"), SplTableDao.getChecksum("m/p/s"))
    assertEquals(1, await(SplTableDao.update("m/p/s", "def", ts)))
    // update returns the number of rows changed, 0 for an unknown MPS key.
    assertEquals(0, await(SplTableDao.update("x/y/z", "def", ts)))
    assertEquals(Some("def"), SplTableDao.getChecksum("m/p/s"))
    assertEquals(1, await(SplTableDao.deleteByMps("m/p/s")))
    assertEquals(None, SplTableDao.getChecksum("m/p/s"))
  }
}
