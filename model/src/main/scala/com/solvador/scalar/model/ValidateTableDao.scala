/*
 * Fetches one value from ValidateTable matching both key and emps, blocking until the Slick query
 * completes; name and ddl expose the table to TableInfo.
 */
package com.solvador.scalar.model

import com.solvador.scalar.h2.h2utils.ValidateTable
import slick.jdbc.H2Profile.api._

import scala.concurrent.Await
import scala.concurrent.duration.Duration

object ValidateTableDao extends ConfigDatabaseAccess with TableInfo {

  private val ValidateTable = TableQuery(new ValidateTable(_))

  override def name = ValidateTable.baseTableRow.tableName
  override def ddl = ValidateTable.schema

  def getValuesForKey(key: String, emps: String): Option[String] = {
    withRequestMetric(Counters.ValidateTableRequests) {
      val x = database.run(ValidateTable
        .filter { v => v.key === key && v.emps === emps }
        .map(_.value)
        .result
        .headOption)
      // Waits with no timeout; a failed query rethrows its exception here.
      Await.result(x, Duration.Inf)
    }
  }

}
