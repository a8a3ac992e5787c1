/*
 * Reads rules from an H2 table through Slick, filtered by a key string and, for the two
 * enabled-rule lookups, by the status "ENABLED". Every query runs inside withRequestMetric under
 * Counters.RulesRequests. The two enabled-rule lookups block the calling thread until their result
 * arrives, while the count, highest-id and single-rule lookups return futures.
 */
package com.solvador.scalar.model

import com.solvador.scalar.h2.h2utils.{ RuleId, RulesTable }

import scala.concurrent.{ Await, Future }

import scala.concurrent.duration.Duration

import slick.jdbc.H2Profile.api._

object RulesDao extends RulesDatabaseAccess with TableInfo {

  private val RulesTable = TableQuery[RulesTable]
  override def name: String = RulesTable.baseTableRow.tableName
  override def ddl = RulesTable.schema
  /**
   * Compared exactly against the status column, so rows with any other status value are left out.
   */
  private val enabledRules: String = "ENABLED"

  // Blocks until the query completes
  def getEnabledRulesForKey(cmps: String): Seq[RuleId] = withRequestMetric(Counters.RulesRequests) {
    import scala.concurrent.ExecutionContext.Implicits.global
    val futureSeqRules: Future[Seq[RuleId]] = database.run(RulesTable.filter(r => r.key === cmps && r.status === enabledRules).result)
    // Each row is rebuilt field by field through the RuleId constructor; a new column must be
    // added here and at the same call in getRuleIdForKey.
    val x = futureSeqRules.map { seqRules =>
      seqRules.map { x =>
        RuleId(x.rule_id, x.key, x.rule_name, x.label_actual, x.label_display, x.description, x.author, x.created_ts, x.modified_ts, x.created_by,
          x.modified_by, x.status, x.kb_link, x.is_deleted, x.notes, x.supported, x.template_id, x.notifier_id, x.category_id, x.severity, x.priority, x.colS, x.colT, x.col0, x.col1, x.col2, x.col3, x.logic_actual, x.logic_display, x.text_display, x.max_limit)
      }
    }
    // Duration.Inf sets no timeout, so a stalled query holds this thread indefinitely.
    Await.result(x, Duration.Inf)
  }

  // Blocks until the query completes
  def getEnabledRuleIds(cmps: String): Seq[Long] = withRequestMetric(Counters.RulesRequests) {
    import scala.concurrent.ExecutionContext.Implicits.global
    // Same filter as getEnabledRulesForKey, but only rule_id is kept from each row.
    val futureSeqRules: Future[Seq[RuleId]] = database.run(RulesTable.filter(r => r.key === cmps && r.status === enabledRules).result)
    val x = futureSeqRules.map { seqRules =>
      seqRules.map { x =>
        x.rule_id
      }
    }
    Await.result(x, Duration.Inf)
  }

  def getRowCount(): Future[Int] = withRequestMetric(Counters.RulesRequests) {
    database.run(RulesTable.length.result)
  }

  def getLatestRuleId(): Future[Long] = withRequestMetric(Counters.RulesRequests) {
    import scala.concurrent.ExecutionContext.Implicits.global
    val res: Future[Option[Long]] = database.run(RulesTable.map(_.rule_id).max.result)
    // max over an empty table gives None, which becomes 0, so an empty table and a largest id of 0
    // both yield 0.
    res.map(_.getOrElse(0l))
  }

  def getRuleIdForKey(cmps: String, id: Long): Future[RuleId] = withRequestMetric(Counters.RulesRequests) {
    // headOption keeps at most one row; if several share key and id, only the first returned is
    // used.
    val res: Future[Option[RuleId]] = database.run(RulesTable.filter(r => r.key === cmps && r.rule_id === id).result.headOption)
    import scala.concurrent.ExecutionContext.Implicits.global
    val x: Future[Option[RuleId]] = res.map { x =>
      x match {
        case Some(x) =>
          Some(
            RuleId(x.rule_id, x.key, x.rule_name, x.label_actual, x.label_display, x.description, x.author, x.created_ts, x.modified_ts,
              x.created_by, x.modified_by, x.status, x.kb_link, x.is_deleted, x.notes, x.supported, x.template_id, x.notifier_id, x.category_id, x.severity, x.priority, x.colS, x.colT, x.col0, x.col1, x.col2, x.col3, x.logic_actual, x.logic_display, x.text_display, x.max_limit)
          )
        case None => None
      }
    }
    // Built before the result is known and passed to flat together with the optional rule.
    val ex = new Exception(s"rule with id = " + id + " for emps = " + cmps + " not found")
    flat(x, ex)
  }

}
