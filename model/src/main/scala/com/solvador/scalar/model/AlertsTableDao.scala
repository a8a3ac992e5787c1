package com.solvador.scalar.model

import com.solvador.scalar.h2.h2utils.{AlertId, AlertsTable => AT}
import slick.jdbc.H2Profile.api._

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

object AlertsTableDao extends RulesDatabaseAccess with TableInfo {
  private val AlertsTable = TableQuery[AT]
  override def name: String = AlertsTable.baseTableRow.tableName
  override def ddl = AlertsTable.schema
  /**
   *
   * @param alertId the alert where the key needs to be fetched
   * @return the AlertId containing the alert message, recommendation and key
   */

  def getAlertRowForKey(alertId: Int) : Future[AlertId] = withRequestMetric(Counters.AlertsTableRequests) {
    // Takes only the first matching row; an id with no row yields None rather than a failed query.
    val q1: Future[Option[(String, Option[String], String)]] = database.run(AlertsTable.filter(_.alertId === alertId).map {c => (c.alertMsg, c.recommendation, c.key)}.result.headOption)
    // The Option is kept, so a missing alert is still None here and is passed on with ex.
    val q2 = q1.map {option => option.map {p => AlertId(alertId, p._1, p._2, p._3)}}
    val ex = new Exception(s"Alert not found for id = $alertId")
    flat(q2, ex)
  }
}
