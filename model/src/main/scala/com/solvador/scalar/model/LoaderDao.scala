/*
 * Reads, inserts and deletes key/value rows of the Loader table through the configured Slick
 * database, each call counted under its own metric.
 */
package com.solvador.scalar.model

import com.solvador.scalar.h2.h2utils.LoaderTable
import slick.jdbc.H2Profile.api._
import slick.lifted.TableQuery

import scala.concurrent.Future

object LoaderDao extends ConfigDatabaseAccess with TableInfo {

  private val LoaderTable = TableQuery[LoaderTable]
  override def name = LoaderTable.baseTableRow.tableName

  override def ddl = LoaderTable.schema

  def getValueForKey(key: String): Future[String] =
    withRequestMetric(Counters.LoaderRequests){
      val ex = new Exception(s"key $key not found in Loader table")
    // headOption gives None when no row has the key; ex, naming the key, goes to flat alongside
    // that result.
    flat(database.run{ LoaderTable.filter(_.key === key).map(_.value).result.headOption }, ex)

  }

  def insert(key: String, value: String): Future[Int] = withCreateMetric(Counters.LoaderCreates) {
    database.run {LoaderTable.map(r => (r.key, r.value)) += (key, value)}
  }

  def delete(key: String): Future[Int] = withDeleteMetric(Counters.LoaderDeletes) {
    // Completes with the number of rows removed, 0 when the key is absent.
    database.run(LoaderTable.filter(_.key === key).delete)
  }
}
