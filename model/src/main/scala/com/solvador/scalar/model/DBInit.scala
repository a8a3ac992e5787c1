/*
 * Creates any missing tables for a database at start-up. initialize() first runs an optional
 * version check, which may create and seed the version table. It then creates each schema table
 * whose name is not in a cached list of existing tables, and passes the new names to
 * startUpInsersts. Each database call is awaited for up to 100 seconds, and errors come back as a
 * Failure from initialize().
 */
package com.solvador.scalar.model

import scala.util.{ Success, Try }
import scala.concurrent.{ Future, Await, ExecutionContext }
import scala.concurrent.duration._
import slick.jdbc.H2Profile
import slick.jdbc.H2Profile.api._
import slick.jdbc.meta.MTable
import ExecutionContext.Implicits.global

class InitError(message: String) extends Exception(message)

trait DBInit extends RunEnvironment {
  self: DatabaseAccess ⇒
  def dbName: String
  def schema: DBSchema

  // caching meta tables info at initialization time.
  private lazy val metaTables: Set[String] =
    // Read once, on first use, so tables created later in initialization are not added to this
    // set.
    Await.result(database.run(MTable.getTables), 100 seconds).map(x ⇒ x.name.name).toSet

  private def createSchema(ddl: H2Profile.SchemaDescription): Unit =
    Await.result(database.run(ddl.create), 100 seconds)

  //Initialize
  final def initialize()(implicit ec: ExecutionContext): Try[String] = {

    // Lazy so the for-comprehension only forces it after checker succeeds, meaning no table is
    // created on a version mismatch; yields Some(name) per created table and None per existing
    // one.
    lazy val schemaInit = Try {
      schema.schemas.map(dao => {
        metaTables.contains(dao.name) match {
          case false ⇒
            createSchema(dao.ddl)
            printAndLog(s"Created A non existing table ${dao.name}")
            Option(dao.name)
          case true ⇒ None
        }
      })
    }

    val checker = isSchemaCheckRequired match {
      case true  ⇒ check()
      case false ⇒ Success(())
    }

    for {
      _ ← checker
      initForTables ← schemaInit
      // Example: if tables a and b were missing and c existed, startUpInsersts receives
      // Iterable(a, b).
      done ← startUpInsersts(initForTables.filter(x ⇒ x != None).map(_.get))
    } yield done
  }

  /**
   * The default ignores the names and only reports success for dbName.
   */
  def startUpInsersts(initForTables: Iterable[String]): Try[String] =
    Success(s"Schema creation and Inserts done for $dbName")

  private def insertVersion(table: DBVersion): Future[Any] = {
    createSchema(table.ddl)
    table.insert(table.getValidVersion)
  }

  // Waits for the version check, so a mismatch fails initialize() before any table is created.
  private def check(): Try[Any] = {
    val versionTable = schema.versionTable
    val validVersion = versionTable.getValidVersion
    Try {
      // An absent version table is created and seeded with the valid version rather than compared.
      // An empty or different stored version throws InitError inside the awaited future, and the
      // surrounding Try turns it into a Failure.
      Await.result(if (metaTables.contains(versionTable.name)) {
        //Check if the version is proper or not, if not proper then throw new Schema mismatch exception
        versionTable.getDbVersion.map(
          dbVersion =>
            if (dbVersion.isEmpty || dbVersion != validVersion) {
              val err = s"Schema mismatch ($dbVersion vs $validVersion) -- migrate or delete $dbName"
              printAndLog(err)
              throw new InitError(err)
            })
      } else {
        insertVersion(versionTable)
      }, 100 seconds)
    }
  }
}

object RulesDBInit extends DBInit with RulesDatabaseAccess {
  override val dbName = "rules"
  override def schema = DBSchema.RULES_DB_SCHEMA
}

object MonitoringDBInit extends DBInit with MonitoringDatabaseAccess {
  override val dbName = "monitoring"
  override def schema = DBSchema.MONITORING_DB_SCHEMA
}

object ConfigDBInit extends DBInit with ConfigDatabaseAccess {
  override val dbName = "config"
  override def schema = DBSchema.CONFIG_DB_SCHEMA
}

object OpsDBInit extends DBInit with OpsDatabaseAccess {
  override val dbName = "ops"
  override def schema = DBSchema.OPS_DB_SCHEMA
}
