/*
 * Tests IdentifyFile and the per-file status helpers. A path under the configured permanent path
 * is split into customer, manufacturer, product and schema. Status changes go to LoadingFiles
 * entries keyed by MPS string and file name.
 */
package com.solvador.scalar.model

import java.sql.Timestamp

import com.solvador.scalar.h2.h2utils.Ops
import com.solvador.scalar.h2.h2utils.OpsConfigurations._
import com.solvador.scalar.model.types._
import org.junit.Assert._
import org.junit.Test
import shapeless.tag

class IdentifyFileTest {
  import Fixture.await
  Fixture.ready()
  // IdentifyFile strips PathsConfigValues.permPath, "/data/perm/" from the fixture, so it must be
  // loaded first.
  await(PathsConfigValues())

  private val file = "/data/perm/cust/mfr/prod/schema/f.log"

  @Test def identifiesAFileAndTracksItsLoadStatus(): Unit = {
    assertEquals(("cust", "mfr", "prod", "schema"), IdentifyFile(file))
    assertEquals("mfr/prod/schema", mpsString(file))
    val ok = StatusCache(Status.Success, Status.Success, Status.Success, Status.Success, Status.Success, Status.Success)
    // The entry starts with every stage at Success, so each set call below changes one field.
    LoadingFiles(("mfr/prod/schema", file)) = ok
    setSolrStatusFailed(file)
    assertEquals((Some(Status.Success), Some(Status.Failed)), (findCassandraStatus(file), findSolrStatus(file)))
    setKafkaStatusFailed(file)
    // the earlier failure stays
    assertEquals((Some(Status.Failed), Some(Status.Failed)), (findSolrStatus(file), findKafkaStatus(file)))
    LoadingFiles.remove(("mfr/prod/schema", file))
    setRulesStatusFailed(file)
    // Once the entry is removed, a set call has nothing to change and the lookup returns None.
    assertEquals(None, findRulesStatus(file))
    // splitMps keeps only the first three segments, so the extra one is dropped.
    assertEquals("m/p/s", EmpsUtils.joinMps(EmpsUtils.splitMps("m/p/s/extra")))
    assertEquals("m/p/s", EmpsUtils.mpsStringFromCmps(EmpsUtils.splitCmps("c/m/p/s")))
  }

  @Test def customerFromOpsAndShortPaths(): Unit = {
    val ts = new Timestamp(0L)
    val id: Seenid = tag[SeenidT][Long](300L)
    await(OpsDao.insertALL(Vector(Ops(file, 300L, "mfr/prod/schema", "opscust", None, ts, ts, ts, 1L, None, FileType.File, 1, None,
      None, None, 0L, None, None, None, None, None, C2sState.SEEN, None, None, None, None, None, None, None, None))))
    // With customerFromOps the customer comes from the ops row with this seen id, not from the
    // path.
    assertEquals(("opscust", "mfr", "prod", "schema"), IdentifyFile(file, customerFromOps = true, seenid = id))
    await(OpsDao.deleteBySeenId(id))
    // A path with too few segments fills the other fields with empty strings.
    assertEquals(("", "mfr", "", ""), IdentifyFile("/data/perm/cust/mfr"))
    // The path argument replaces the configured permanent path as the prefix to strip.
    assertEquals(("a", "b", "c", "d"), IdentifyFile("/x/a/b/c/d/f", path = "/x/"))
  }
}
