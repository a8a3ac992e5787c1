/*
 * Exercises TemplateGenerator's placeholder substitution and the failure message case classes. The
 * local Generator object only forwards to the trait's alertLabelAndEmailTemplate and computeFields
 * so the tests can call them with plain arguments. computeFields always gets None as its last
 * argument here.
 */
package com.solvador.scalar.model

import com.solvador.scalar.model.constants.TemplateGenerator
import com.solvador.scalar.model.failuredefs._
import org.junit.Assert._
import org.junit.Test
import scala.collection.immutable.HashMap

class TemplatesTest {
  object Generator extends TemplateGenerator {
    def templates(alert: String, label: Option[String], mail: Option[SubjectBody], row: Map[String, DataValue],
      context: Map[String, String], persist: PersistArgument) = alertLabelAndEmailTemplate(alert, label, mail, row, context, persist)
    def fields(template: String, row: Map[String, DataValue], context: Map[String, String]) = computeFields(template, row, context, None)
  }

  @Test def alertLabelAndEmailText(): Unit = {
    val row = Map[String, DataValue]("severity" -> StringValue("'high'"), "label" -> StringValue("row"))
    val persist: PersistArgument = (Map("label" -> "persisted"), Map("count" -> 3L), Map("ratio" -> 0.5))
    // context.host comes from the context map, and rule.severity comes from the row with its
    // quotes stripped ('high' becomes high). rule.label takes the persisted "persisted" over the
    // row's "row", and rule.ratio and rule.count come from the persisted double and long maps.
    assertEquals(Templates("Alert on h1: high", Some("persisted 0.5"), Some(SubjectBody("S h1", "B 3"))),
      Generator.templates("Alert on {context.host}: {rule.severity}", Some("{rule.label} {rule.ratio}"),
        Some(SubjectBody("S {context.host}", "B {rule.count}")), row, Map("context.host" -> "h1"), persist))
  }

  @Test def resolvesPlaceholdersBroughtInByValues(): Unit = {
    // context.dyn resolves to "{rule.host}", which is resolved again from the row to web1, while
    // the absent context.none becomes empty text.
    assertEquals("host is web1, missing is ", Generator.fields("host is {context.dyn}, missing is {context.none}",
      Map("host" -> StringValue("web1")), Map("context.dyn" -> "{rule.host}")))
    // other braced text stays; a placeholder that only contains "rule." takes the rule value
    assertEquals("{x} web1", Generator.fields("{x} {myrule.host}", Map("host" -> StringValue("web1")), Map()))
  }

  @Test def failureMessageTemplates(): Unit = {
    val msg = MsgTemplate(Some("c/m/p/s"), Some(1L), "failed")
    assertEquals(Some("127.0.0.1"), msg.nodeId)
    assertTrue(System.currentTimeMillis - msg.ts.getTime < 60000)
    // tId falls back to TemplateId.DEFAULT_ID unless an id is passed, as the two
    // ContextAssertionFailure cases show.
    assertEquals(TemplateId.DEFAULT_ID, SPLParsingFailure(msg).tId)
    assertEquals(12, ContextAssertionFailure(msg, HashMap("a" -> "b"), Some(12)).tId)
    assertEquals(TemplateId.DEFAULT_ID, ContextAssertionFailure(msg, HashMap()).tId)
    assertEquals(5, ContextAssertBundleFail(msg, HashMap(), 5).tId)
  }
}
