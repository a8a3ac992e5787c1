/*
 * Reads an H2 lookup table through Slick, exposing its name and schema and running one blocking
 * query.
 */
package com.solvador.scalar.model

import slick.jdbc.H2Profile.api._
import com.solvador.scalar.h2.h2utils
import scala.concurrent.Await
import scala.concurrent.duration.Duration

object LookupTableDao extends ConfigDatabaseAccess with TableInfo {

  private val LookupTable = TableQuery[h2utils.LookupTable]

  override def name: String = LookupTable.baseTableRow.tableName

  override def ddl = LookupTable.schema

  def getFirstValueForKey(key: String, emps: String): Option[String] =
    withRequestMetric(Counters.LookupTableRequests) {
      // Yields None when no row matches key and emps; with several matches, headOption takes
      // whichever comes first, since nothing sorts.
      val x = database.run(LookupTable.filter(v => v.key === key && v.emps === emps).map(_.value).result.headOption)
      // Blocks without timeout; a failed query rethrows here.
      Await.result(x, Duration.Inf)
    }

}
