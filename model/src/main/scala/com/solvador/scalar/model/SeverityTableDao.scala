/*
 * Fetches one severity row by id through Slick on H2, counting each lookup under a request metric
 * and passing the optional result to flat with a not-found exception.
 */
package com.solvador.scalar.model

import java.sql.Timestamp

import com.solvador.scalar.h2.h2utils.{ SeverityId, SeverityTable }
import slick.jdbc.H2Profile.api._

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

object SeverityTableDao extends RulesDatabaseAccess with TableInfo {
  private val SeverityTable = TableQuery[SeverityTable]

  override def name = SeverityTable.baseTableRow.tableName
  override def ddl = SeverityTable.schema

  def getSeverityRowForId(id: Int): Future[SeverityId] = withRequestMetric(Counters.SeverityTableRequest)({
    // Only four columns are selected; headOption yields None when no row matches the id.
    val q1: Future[Option[(String, Timestamp, String, Boolean)]] = database.run(SeverityTable.filter(c => c.id === id)
      .map(c => (c.name, c.created_ts, c.key, c.isEnabled)).result.headOption)
    // The caller's id is reused rather than read back, with the tuple fields in selected order.
    val q2: Future[Option[SeverityId]] = q1.map(o => o.map(s => SeverityId(id, s._1, s._2, s._3, s._4)))
    val ex = new Exception(s"Severity not found for id = $id")
    flat(q2, ex)
  })
}
