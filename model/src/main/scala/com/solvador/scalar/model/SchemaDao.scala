/*
 * Reads and writes the version column of the schema-version table, names itself after that table,
 * and wraps each database call in a create or request metric.
 */
package com.solvador.scalar.model

import slick.jdbc.H2Profile.api._

import scala.concurrent.Future

abstract class SchemaDao extends DatabaseAccess with TableInfo with DBVersion {
  import com.solvador.scalar.h2.h2utils.SchemaVersion
  private val schema = TableQuery[SchemaVersion]

  override def name: String = schema.baseTableRow.tableName
  override def ddl = schema.schema
  override def insert(version: String): Future[Any] = withCreateMetric(Counters.OpsSchemaCreates) {
    val q = schema.map(_.version) += version
    database.run(q)
  }
  override def getDbVersion = withRequestMetric(Counters.OpsSchemaRequests) {
    val ex = new Exception(s"Version not found in table $name")
    // Only the first row's version is read, and the optional result is handed to flat together
    // with a prepared not-found exception.
    flat(database.run(schema.map(_.version).result.headOption), ex)
  }

}
