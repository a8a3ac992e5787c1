/*
 * Fills braced placeholders in alert, label and email text. computeFields scans each {...} group:
 * context-style names are replaced from the context map, rule-style names from row values merged
 * with the persist argument, and anything else stays as written. Two passes run, so placeholders
 * brought in by the first substitution are filled by the second. alertLabelAndEmailTemplate runs
 * computeFields over every text it is given.
 */
package com.solvador.scalar.model.constants

import com.solvador.scalar.model._
import com.solvador.scalar.utils.StripUtils
import scala.collection.mutable.StringBuilder

object TemplateGenerator {
  // Compile regex pattern once
  lazy val hh_r = """\{(.*?)\}""".r
  /**
   * These patterns are unanchored and the dot is unescaped, so any text containing "context" plus
   * one character matches; group 1 is whatever follows.
   */
  lazy val ctx_r = """context.(.*)""".r
  lazy val rule_r = """rule.(.*)""".r
}

trait TemplateGenerator extends Logger {

  lazy private val logger = Logging(this)

  // For alerts, labels and emails, processing is same when it comes
  // to substitution of context, rule match and rule headers.
  protected def alertLabelAndEmailTemplate(alert_msg: String, label_actual: Option[String], bodySubject: Option[SubjectBody],
                                           rowMap: Map[String, DataValue], context: Map[String, String], persistArg: PersistArgument): Templates = {
    val alertMsg = computeFields(alert_msg, rowMap, context, Option(persistArg))
    val labelMsg = label_actual map (computeFields(_, rowMap, context, Option(persistArg)))
    val bodySubjectMsg = bodySubject map (x => SubjectBody(computeFields(x.subject, rowMap, context, Option(persistArg)),
      computeFields(x.body, rowMap, context, Option(persistArg))))
    Templates(alertMsg, labelMsg, bodySubjectMsg)
  }

  protected def computeFields(template: String, rowMap: Map[String, DataValue], context: Map[String, String], persistArg: Option[PersistArgument]): String = {

    import TemplateGenerator._
    logger.debug(s"rowmap = ${rowMap}, context = ${context}, persist arg = ${persistArg}")

    def processContext(ctxStr: String, strBuilder: StringBuilder) {
      // A missing context key yields an empty string, so the placeholder is removed rather than
      // kept.
      val ctxVal = context.getOrElse(ctxStr, "")
      val reconstruct = "{" + ctxStr + "}"
      // Only the first occurrence is replaced per call, but the scan yields one match per
      // occurrence, so repeated placeholders are each consumed in turn.
      val st = strBuilder.indexOf(reconstruct)
      val en = st + reconstruct.length()
      strBuilder.replace(st, en, ctxVal)
    }

    def getStringMap(x: Map[String, Any]): Map[String, String] = {
      x map { case (k, v) => k -> v.toString }
    }

    def processRule(rul: String, strBuilder: StringBuilder, data: Map[String, String]) {
      // Group 1 of the first match is the lookup key, e.g. "rule.speed" gives "speed".
      val ruleKey = rule_r.findAllIn(rul).matchData.toList map (_.group(1)) head
      val ruleVal = StripUtils.stripQuotes(data.getOrElse(ruleKey, ""))
      logger.debug(s"rule = ${rul}, rule key = ${ruleKey}, rule value = ${ruleVal}")
      // Rebuilt from the placeholder as written, since the unanchored pattern also matches e.g. "myrule.x".
      val reconstruct = "{" + rul + "}"
      val st = strBuilder.indexOf(reconstruct)
      val en = st + reconstruct.length()
      val newStr = strBuilder.replace(st, en, ruleVal)
      logger.debug(s"rule = ${rul}, string = ${newStr}")
    }

    def processEmailTemplate(emailDetails: String, strBuilder: StringBuilder) = {
      hh_r.findAllIn(emailDetails).matchData foreach {
        m =>
          val s = m.group(1)
          s match {
            case _ if ctx_r.findFirstIn(s).isDefined =>
              processContext(s, strBuilder)
            case _ if rule_r.findFirstIn(s).isDefined =>
              val data: Map[String, String] = persistArg match {
                case None => getStringMap(rowMap)
                // With ++ the right-hand map wins on duplicate keys, so persist parts override row
                // values, and later parts override earlier ones.
                case Some(persist) => getStringMap(rowMap) ++ persist._1 ++ getStringMap(persist._2) ++ (getStringMap(persist._3))
              }
              processRule(s, strBuilder, data)
            // Any other braced text is left as it is.
            case _ =>
          }
      }
    }

    val tempBody = new StringBuilder()
    val tempBody1 = new StringBuilder()
    tempBody.append(template)
    processEmailTemplate(template, tempBody)
    tempBody1.append(tempBody) //Handling case where context used in the rule i.e. dynamic rules
    // The scan runs over the first-pass output, so values it substituted can be expanded once
    // more.
    processEmailTemplate(tempBody.toString, tempBody1)
    logger.debug(s"Body = ${tempBody1.toString}")
    tempBody1.toString
  }
}
