/*
 * Tests the start-up of the four H2 databases: each DBInit reports success, creates every schema
 * table plus the version table, and records version 161. It also restarts the rules database after
 * lowering the stored version and dropping a table, to check that the version check stops
 * initialisation and that the NO_SCHEMA_CHECK_FLAG lets it through.
 */
package com.solvador.scalar.model

import org.junit.Assert._
import org.junit.Test
import slick.jdbc.H2Profile.api._
import slick.jdbc.meta.MTable
import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.{ Failure, Success }

class DBInitTest {
  import Fixture.await
  Fixture.ready()

  /**
   * Lists the table names the DAO's database reports, for subset and membership checks.
   */
  private def tables(dao: DatabaseAccess) = await(dao.database.run(MTable.getTables)).map(_.name.name).toSet

  @Test def initialisesTheFourDatabases(): Unit = {
    for ((name, schema, dao) <- Seq(("rules", DBSchema.RULES_DB_SCHEMA, RulesDao), ("monitoring", DBSchema.MONITORING_DB_SCHEMA, LcpStartStopDao),
      ("config", DBSchema.CONFIG_DB_SCHEMA, LoaderDao), ("ops", DBSchema.OPS_DB_SCHEMA, OpsDao))) {
      assertEquals(Success(s"Schema creation and Inserts done for $name"), Fixture.inits(name))
      // The version table counts as part of each schema alongside its listed tables.
      assertTrue(schema.schemas.map(_.name).toSet + schema.versionTable.name subsetOf tables(dao))
      assertEquals("161", await(schema.versionTable.getDbVersion))
    }
  }

  // A restarted program over the rules database
  private def restart() = new DBInit with RulesDatabaseAccess {
    val dbName = "rules"
    def schema = DBSchema.RULES_DB_SCHEMA
  }.initialize()

  @Test def versionMismatchFailsBeforeCreatingTables(): Unit = {
    val setVersion = (v: String) => await(RulesDao.database.run(sqlu"UPDATE SCHEMA_VERSION SET VERSION = $v"))
    // Dropping a table and lowering the stored version makes the database look like an older one.
    await(RulesDao.database.run(EmailTemplateDao.ddl.drop))
    setVersion("160")
    try {
      restart() match {
        case Failure(e: InitError) => assertTrue(e.getMessage.startsWith("Schema mismatch (160 vs 161)"))
        case other => fail(s"expected InitError, got $other")
      }
      // The failed check comes before table creation, so the dropped table stays missing.
      assertFalse(tables(RulesDao).contains(EmailTemplateDao.name))
      // with the check switched off, the mismatch passes and the missing table is created
      RunEnvironment.sp.update(RunEnvironment.NO_SCHEMA_CHECK_FLAG, "1")
      assertTrue(restart().isSuccess)
      assertTrue(tables(RulesDao).contains(EmailTemplateDao.name))
    } finally {
      // The flag and the version are put back even when an assertion fails, so later restarts and
      // tests see a matching schema.
      RunEnvironment.sp.update(RunEnvironment.NO_SCHEMA_CHECK_FLAG, "0")
      setVersion("161")
    }
    // With version 161 restored and the check back on, a plain restart succeeds.
    assertTrue(restart().isSuccess)
  }
}
