/*
 * Checks the rule catalogue DAOs against the H2 database that Fixture prepares. The first test
 * inserts three rules, an alert, a category, a priority and a severity in one DBIO.seq, then reads
 * each back through its DAO. The second test checks the message each lookup fails with when the id
 * is absent. Fixture.ready() runs in the constructor, so it comes before any test body, and await
 * blocks on each returned Future.
 */
package com.solvador.scalar.model

import java.sql.Timestamp

import com.solvador.scalar.h2.h2utils._
import org.junit.Assert._
import org.junit.Test
import slick.jdbc.H2Profile.api._
import scala.util.Try

class RulesCatalogueTest {
  import Fixture.await
  Fixture.ready()

  private val ts = new Timestamp(1000L)
  /**
   * Every field except id and status is fixed, so two calls with the same arguments give equal
   * rows; the assertions compare rows read back against freshly built ones.
   */
  private def rule(id: Long, status: String) = RuleId(id, "c/m/p/s", s"rule$id", Some("{rule.host}"), None, None, "me", ts, ts,
    "me", "me", status, None, false, None, true, 1, 2, 3, 4, 5, None, None, None, None, None, None, "logic", "logic", None, 10)

  @Test def readsTheRuleCatalogue(): Unit = {
    await(RulesDao.database.run(DBIO.seq(
      TableQuery[RulesTable] ++= Seq(rule(1, "ENABLED"), rule(2, "DISABLED"), rule(3, "ENABLED")),
      TableQuery[AlertsTable] += AlertId(7, "disk full", Some("clean up"), "c/m/p/s"),
      TableQuery[CategoryTable] += CategoryId(1, "system", ts, "c/m/p/s", "system rules"),
      TableQuery[PriorityTable] += Priority(2, "high", ts, "c/m/p/s", true),
      TableQuery[SeverityTable] += SeverityId(3, "critical", ts, "c/m/p/s", false))))
    // Rule 2 is DISABLED and must be left out, and sortBy keeps the check from depending on the
    // order the rows come back in.
    assertEquals(Seq(rule(1, "ENABLED"), rule(3, "ENABLED")), RulesDao.getEnabledRulesForKey("c/m/p/s").sortBy(_.rule_id))
    assertEquals(Seq(1L, 3L), RulesDao.getEnabledRuleIds("c/m/p/s").sorted)
    // The count is 3, so all rules are counted whatever their status, and the latest id is the
    // largest one inserted.
    assertEquals(3, await(RulesDao.getRowCount()))
    assertEquals(3L, await(RulesDao.getLatestRuleId()))
    assertEquals(rule(2, "DISABLED"), await(RulesDao.getRuleIdForKey("c/m/p/s", 2)))
    assertEquals(AlertId(7, "disk full", Some("clean up"), "c/m/p/s"), await(AlertsTableDao.getAlertRowForKey(7)))
    assertEquals(CategoryId(1, "system", ts, "c/m/p/s", "system rules"), await(CategoryTableDao.getCategoryRowForId(1)))
    assertEquals(Priority(2, "high", ts, "c/m/p/s", true), await(PriorityTableDao.getPriorityRowForId(2)))
    assertEquals(SeverityId(3, "critical", ts, "c/m/p/s", false), await(SeverityTableDao.getSeverityRowForId(3)))
    await(SystemRulesDao.insert("c/m/p/s", "bundleDone", true, 11))
    await(SystemRulesDao.insert("c/m/p/s", "bundleFailed", false, 12))
    // Only the row inserted with true comes back, as the name and the last insert argument, so the
    // false insert is filtered out.
    assertEquals(Seq(("bundleDone", 11)), await(SystemRulesDao.getTemplateRowsForKey("c/m/p/s")))
  }

  @Test def missingRowsFailWithTheirId(): Unit = {
    // Forces the Future and returns its failure's message; failed.get throws if the lookup
    // succeeded, which fails the test.
    def message(f: => scala.concurrent.Future[_]) = Try(await(f)).failed.get.getMessage
    // Neither key x/m/p/s nor id 99 was ever inserted, so each lookup must fail, and each message
    // names the id it was given.
    assertEquals("rule with id = 99 for emps = x/m/p/s not found", message(RulesDao.getRuleIdForKey("x/m/p/s", 99)))
    assertEquals("Alert not found for id = 99", message(AlertsTableDao.getAlertRowForKey(99)))
    assertEquals("Category not found for id = 99", message(CategoryTableDao.getCategoryRowForId(99)))
    assertEquals("Priority not found for id = 99", message(PriorityTableDao.getPriorityRowForId(99)))
    assertEquals("Severity not found for id = 99", message(SeverityTableDao.getSeverityRowForId(99)))
  }
}
