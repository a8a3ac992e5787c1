/*
 * Reads and writes system rules in an H2 table through Slick, wrapping each query in a request or
 * create metric.
 */
package com.solvador.scalar.model

import com.solvador.scalar.h2.h2utils.SystemRules
import slick.jdbc.H2Profile.api._

import scala.concurrent.Future

object SystemRulesDao extends RulesDatabaseAccess with TableInfo {

  private val SystemRules = TableQuery[SystemRules]
  override def name: String = SystemRules.baseTableRow.tableName
  override def ddl = SystemRules.schema

  def getTemplateRowsForKey(key: String): Future[Seq[(String, Int)]] = {
    withRequestMetric(Counters.SystemRulesRequests) {
      // Rows whose enableAlert is false are skipped, so an unknown key or one with alerts off
      // yields an empty sequence.
      database.run(SystemRules.filter(c ⇒ c.key === key && c.enableAlert).map(c ⇒ (c.ruleName, c.notifierId)).result)
    }
  }

  def insert(key: String, ruleName: String, enableAlert: Boolean, templateId: Int): Future[Int] = {
    withCreateMetric(Counters.SystemRulesCreates) {
      // The templateId argument is stored in the notifierId column; the resulting count is
      // normally 1.
      database.run(SystemRules.map(r ⇒ (r.key, r.ruleName, r.enableAlert, r.notifierId)) += (key, ruleName, enableAlert, templateId))
    }
  }

}
