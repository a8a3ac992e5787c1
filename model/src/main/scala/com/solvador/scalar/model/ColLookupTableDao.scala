package com.solvador.scalar.model

import com.solvador.scalar.h2.h2utils.ColLookup
import slick.jdbc.H2Profile.api._
import slick.lifted.{ CaseClassShape, TableQuery }

import scala.concurrent.Await
import scala.concurrent.duration.Duration

object ColLookupTableDao extends ConfigDatabaseAccess with TableInfo {

  private val ColLookup = TableQuery[ColLookup]
  /**
   * The name comes from the ColLookup row class, so renaming the table there changes what this
   * reports.
   */
  override def name = ColLookup.baseTableRow.tableName

  override def ddl = ColLookup.schema

  // Reads (key, pos) as a LookupKey through its lifted form LookupKeyR
  implicit object LookupKeyShape extends CaseClassShape(LookupKeyR.tupled, LookupKey.tupled)

  // All rows, grouped by emps; blocks with no timeout until the query returns.
  def loadLookupValue(): Map[String, Map[LookupKey, String]] = {
    withRequestMetric(Counters.ColLookupRequests) {
      val q = ColLookup.map(c => (c.emps, LookupKeyR(c.key, c.pos), c.value))
      Await.result(database.run(q.result), Duration.Inf).groupBy(_._1).map {
        case (emps, rows) => emps -> rows.map(r => r._2 -> r._3).toMap
      }
    }
  }
}
