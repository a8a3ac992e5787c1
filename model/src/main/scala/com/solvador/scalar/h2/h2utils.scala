/*
 * Slick table mappings for the H2 ops, rules, config and monitoring databases. Enumeration-typed
 * ops columns are stored as a byte holding the value's id, through the implicit mappers in
 * h2types. Those mappers must be in scope, as the two imports after OpsConfigurations bring them,
 * before the ops row class and table compile. Row classes of up to 22 fields map through tupled
 * and unapply, the 30- and 31-field ones through an HList with mapTo, and the remaining tables use
 * plain tuples. Data access objects such as EmailTemplateDao wrap these classes in a TableQuery to
 * reach table names, schemas and queries.
 */
package com.solvador.scalar.h2

import java.sql.Timestamp

import com.github.tototoshi.slick.H2JodaSupport._
import org.joda.time.DateTime
import slick.collection.heterogeneous.HNil
import slick.jdbc.H2Profile.api._

/**
 * The H2 tables of the rules, monitoring, config and ops databases, with their rows.
 */
object h2utils {

  // ---------- Ops database ----------

  object OpsConfigurations {
    /**
     * Declaration order fixes the stored ids: Seen 0, Parsing 1, Parsed 2, Failed 3, Duplicate 4,
     * Partial 5. A new value must go at the end, or existing PSTATE bytes will read back as a
     * different state.
     */
    object ProcessingState extends Enumeration {
      type ProcessingState = Value
      val Seen, Parsing, Parsed, Failed, Duplicate, Partial = Value
    }
    /**
     * Stored ids are File 0, Reverse 1, Binary 2, Extensibility 3.
     */
    object FileType extends Enumeration {
      type FileType = Value
      val File, Reverse, Binary, Extensibility = Value
    }
    /**
     * Stored ids are SEEN 0, LOADING 1, SUCCESS 2, NO_SESSION_DATA 3, FAILED 4, so a file marked
     * SUCCESS holds 2 in C2STATE.
     */
    object C2sState extends Enumeration {
      type C2sState = Value
      val SEEN, LOADING, SUCCESS, NO_SESSION_DATA, FAILED = Value
    }
    /**
     * These one-value enumerations have only Failed, with id 0, so their Option columns hold
     * either null or 0.
     */
    object RedisFailure extends Enumeration { type RedisFailure = Value; val Failed = Value }
    object CassandraFailure extends Enumeration { type CassandraFailure = Value; val Failed = Value }
    object KafkaFailure extends Enumeration { type KafkaFailure = Value; val Failed = Value }
    object SolrFailure extends Enumeration { type SolrFailure = Value; val Failed = Value }
    object RulesFailure extends Enumeration { type RulesFailure = Value; val Failed = Value }
    object AlertsFailure extends Enumeration { type AlertsFailure = Value; val Failed = Value }
    object ContextFailure extends Enumeration { type ContextFailure = Value; val Failed = Value }
    /**
     * Success is stored as 0 and Failed as 1.
     */
    object LogVaultState extends Enumeration { type LogVaultState = Value; val Success, Failed = Value }

    /**
     * These aliases let the row class and table name a column type as ProcessingState instead of
     * ProcessingState.Value.
     */
    type ProcessingState = ProcessingState.Value
    type FileType = FileType.Value
    type C2sState = C2sState.Value
    type RedisFailure = RedisFailure.Value
    type CassandraFailure = CassandraFailure.Value
    type KafkaFailure = KafkaFailure.Value
    type SolrFailure = SolrFailure.Value
    type RulesFailure = RulesFailure.Value
    type AlertsFailure = AlertsFailure.Value
    type ContextFailure = ContextFailure.Value
    type LogVaultState = LogVaultState.Value

    /**
     * Column mappers: each enumeration column holds the value's id.
     */
    object h2types {
      /**
       * Writes the value's id as a byte and reads it back through the enumeration's apply. Every
       * id here is between 0 and 5, so it fits in a byte. A stored byte with no matching value,
       * such as 9 in PSTATE, makes apply throw NoSuchElementException while the row is read.
       */
      private def idMapper[E <: Enumeration](e: E) =
        MappedColumnType.base[E#Value, Byte](_.id.toByte, b => e(b.toInt))
      implicit val processingStateType = idMapper(ProcessingState)
      implicit val fileTypeType = idMapper(FileType)
      implicit val c2sStateType = idMapper(C2sState)
      implicit val redisFailureType = idMapper(RedisFailure)
      implicit val cassandraFailureType = idMapper(CassandraFailure)
      implicit val kafkaFailureType = idMapper(KafkaFailure)
      implicit val solrFailureType = idMapper(SolrFailure)
      implicit val rulesFailureType = idMapper(RulesFailure)
      implicit val alertsFailureType = idMapper(AlertsFailure)
      implicit val contextFailureType = idMapper(ContextFailure)
      implicit val logVaultStateType = idMapper(LogVaultState)
    }
  }
  import OpsConfigurations._
  import OpsConfigurations.h2types._

  /**
   * Field order and types must match the HList in OpsTable's projection one for one, because mapTo
   * builds this class positionally.
   */
  case class Ops(name: String, seenId: Long, spl: String, ec: String, system: Option[String], obsts: Timestamp,
    seen: Timestamp, ts: Timestamp, size: Long, mime: Option[String], file_type: FileType, priority: Int,
    pstate: Option[ProcessingState], started: Option[Timestamp], completed: Option[Timestamp], linepos: Long,
    linecount: Option[Long], parser: Option[String], context: Option[String], notes: Option[String],
    bundle_id: Option[String], c2state: C2sState, lvstate: Option[LogVaultState], cofailure: Option[ContextFailure],
    pfailure: Option[RedisFailure], cafailure: Option[CassandraFailure], kfailure: Option[KafkaFailure],
    sfailure: Option[SolrFailure], rfailure: Option[RulesFailure], afailure: Option[AlertsFailure])

  class OpsTable(tag: Tag) extends Table[Ops](tag, "OPS") {
    def name = column[String]("NAME")
    def seenId = column[Long]("SEEN_ID")
    def spl = column[String]("SPL")
    def ec = column[String]("EC")
    def system = column[Option[String]]("SYSTEM")
    def obsts = column[Timestamp]("OBSTS")
    def seen = column[Timestamp]("SEEN")
    def ts = column[Timestamp]("TS")
    def size = column[Long]("SIZE")
    def mime = column[Option[String]]("MIME")
    /**
     * Non-Option columns such as FILE_TYPE and C2STATE come out NOT NULL in the generated schema,
     * while the Option ones, such as PSTATE, are nullable.
     */
    def file_type = column[FileType]("FILE_TYPE")
    def priority = column[Int]("PRIORITY")
    def pstate = column[Option[ProcessingState]]("PSTATE")
    def started = column[Option[Timestamp]]("STARTED")
    def completed = column[Option[Timestamp]]("COMPLETED")
    def linepos = column[Long]("LINEPOS")
    def linecount = column[Option[Long]]("LINECOUNT")
    def parser = column[Option[String]]("PARSER")
    def context = column[Option[String]]("CONTEXT")
    def notes = column[Option[String]]("NOTES")
    def bundle_id = column[Option[String]]("BUNDLE_ID")
    def c2state = column[C2sState]("C2STATE")
    def lvstate = column[Option[LogVaultState]]("LVSTATE")
    def cofailure = column[Option[ContextFailure]]("COFAILURE")
    def pfailure = column[Option[RedisFailure]]("PFAILURE")
    def cafailure = column[Option[CassandraFailure]]("CAFAILURE")
    def kfailure = column[Option[KafkaFailure]]("KFAILURE")
    def sfailure = column[Option[SolrFailure]]("SFAILURE")
    def rfailure = column[Option[RulesFailure]]("RFAILURE")
    def afailure = column[Option[AlertsFailure]]("AFAILURE")
    /**
     * The HList form is used because 30 columns are beyond the 22-element tuple that tupled and
     * unapply can handle.
     */
    def * = (name :: seenId :: spl :: ec :: system :: obsts :: seen :: ts :: size :: mime :: file_type :: priority ::
      pstate :: started :: completed :: linepos :: linecount :: parser :: context :: notes :: bundle_id :: c2state ::
      lvstate :: cofailure :: pfailure :: cafailure :: kfailure :: sfailure :: rfailure :: afailure :: HNil).mapTo[Ops]
  }

  case class SplitFile(name: String, seenId: Long, original_name: String, rownum: Long,
    started: Option[Timestamp], completed: Option[Timestamp])

  class SplitFileTable(tag: Tag) extends Table[SplitFile](tag, "SPLIT_FILE") {
    def name = column[String]("NAME")
    def seenId = column[Long]("SEEN_ID")
    def original_name = column[String]("ORIGINAL_NAME")
    def rownum = column[Long]("ROWNUM")
    def started = column[Option[Timestamp]]("STARTED")
    def completed = column[Option[Timestamp]]("COMPLETED")
    /**
     * The six columns map to SplitFile positionally through tupled and unapply.
     */
    def * = (name, seenId, original_name, rownum, started, completed) <> (SplitFile.tupled, SplitFile.unapply)
  }

  /**
   * Rows are plain 10-tuples with no case class, so callers reach fields by position in the order
   * of the projection.
   */
  class CompressedFiles(tag: Tag) extends Table[(String, Long, String, String, Long, Option[Int], Option[Timestamp],
    Option[Timestamp], DateTime, Long)](tag, "COMPRESSED_FILES") {
    def name = column[String]("NAME")
    def seenId = column[Long]("SEEN_ID")
    def spl = column[String]("SPL")
    def ec = column[String]("EC")
    def size = column[Long]("SIZE")
    def ustate = column[Option[Int]]("USTATE")
    def ustart = column[Option[Timestamp]]("USTART")
    def uend = column[Option[Timestamp]]("UEND")
    /**
     * TS is a Joda DateTime mapped by H2JodaSupport, while USTART and UEND use java.sql.Timestamp
     * in the same row.
     */
    def ts = column[DateTime]("TS")
    def lastModified = column[Long]("LAST_MODIFIED")
    def * = (name, seenId, spl, ec, size, ustate, ustart, uend, ts, lastModified)
  }

  /**
   * As in CompressedFiles, TS is a Joda DateTime, and REASON is the only nullable column.
   */
  class OmittedFiles(tag: Tag) extends Table[(String, Long, String, String, DateTime, Option[String])](tag, "OMITTED_FILES") {
    def name = column[String]("NAME")
    def seenId = column[Long]("SEEN_ID")
    def spl = column[String]("SPL")
    def ec = column[String]("EC")
    def ts = column[DateTime]("TS")
    def reason = column[Option[String]]("REASON")
    def * = (name, seenId, spl, ec, ts, reason)
  }

  /**
   * The single-column projection makes each row just the version String.
   */
  class SchemaVersion(tag: Tag) extends Table[String](tag, "SCHEMA_VERSION") {
    def version = column[String]("VERSION")
    def * = version
  }

  // ---------- Rules database ----------

  case class RuleId(rule_id: Long, key: String, rule_name: String, label_actual: Option[String],
    label_display: Option[String], description: Option[String], author: String, created_ts: Timestamp,
    modified_ts: Timestamp, created_by: String, modified_by: String, status: String, kb_link: Option[String],
    is_deleted: Boolean, notes: Option[String], supported: Boolean, template_id: Int, notifier_id: Int,
    category_id: Int, severity: Int, priority: Int, colS: Option[String], colT: Option[String], col0: Option[String],
    col1: Option[String], col2: Option[String], col3: Option[String], logic_actual: String, logic_display: String,
    text_display: Option[String], max_limit: Int)

  /**
   * Like OpsTable, this table has 31 columns, so its projection uses an HList with mapTo, and the
   * order must follow RuleId's fields.
   */
  class RulesTable(tag: Tag) extends Table[RuleId](tag, "RULES") {
    def rule_id = column[Long]("RULE_ID")
    def key = column[String]("KEY")
    def rule_name = column[String]("RULE_NAME")
    def label_actual = column[Option[String]]("LABEL_ACTUAL")
    def label_display = column[Option[String]]("LABEL_DISPLAY")
    def description = column[Option[String]]("DESCRIPTION")
    def author = column[String]("AUTHOR")
    def created_ts = column[Timestamp]("CREATED_TS")
    def modified_ts = column[Timestamp]("MODIFIED_TS")
    def created_by = column[String]("CREATED_BY")
    def modified_by = column[String]("MODIFIED_BY")
    def status = column[String]("STATUS")
    def kb_link = column[Option[String]]("KB_LINK")
    def is_deleted = column[Boolean]("IS_DELETED")
    def notes = column[Option[String]]("NOTES")
    def supported = column[Boolean]("SUPPORTED")
    def template_id = column[Int]("TEMPLATE_ID")
    def notifier_id = column[Int]("NOTIFIER_ID")
    def category_id = column[Int]("CATEGORY_ID")
    def severity = column[Int]("SEVERITY")
    def priority = column[Int]("PRIORITY")
    def colS = column[Option[String]]("COLS")
    def colT = column[Option[String]]("COLT")
    def col0 = column[Option[String]]("COL0")
    def col1 = column[Option[String]]("COL1")
    def col2 = column[Option[String]]("COL2")
    def col3 = column[Option[String]]("COL3")
    def logic_actual = column[String]("LOGIC_ACTUAL")
    def logic_display = column[String]("LOGIC_DISPLAY")
    def text_display = column[Option[String]]("TEXT_DISPLAY")
    def max_limit = column[Int]("MAX_LIMIT")
    def * = (rule_id :: key :: rule_name :: label_actual :: label_display :: description :: author :: created_ts ::
      modified_ts :: created_by :: modified_by :: status :: kb_link :: is_deleted :: notes :: supported :: template_id ::
      notifier_id :: category_id :: severity :: priority :: colS :: colT :: col0 :: col1 :: col2 :: col3 ::
      logic_actual :: logic_display :: text_display :: max_limit :: HNil).mapTo[RuleId]
  }

  case class AlertId(alertId: Int, alertMsg: String, recommendation: Option[String], key: String)

  /**
   * The ALERTS, CATEGORY, PRIORITY, SEVERITY and EMAIL_TEMPLATE tables each have 22 or fewer
   * columns, so they map through tupled and unapply.
   */
  class AlertsTable(tag: Tag) extends Table[AlertId](tag, "ALERTS") {
    def alertId = column[Int]("ALERT_ID")
    def alertMsg = column[String]("ALERT_MSG")
    def recommendation = column[Option[String]]("RECOMMENDATION")
    def key = column[String]("KEY")
    def * = (alertId, alertMsg, recommendation, key) <> (AlertId.tupled, AlertId.unapply)
  }

  case class CategoryId(id: Int, name: String, created_ts: Timestamp, key: String, desc: String)

  class CategoryTable(tag: Tag) extends Table[CategoryId](tag, "CATEGORY") {
    def id = column[Int]("ID")
    def name = column[String]("NAME")
    def created_ts = column[Timestamp]("CREATED_TS")
    def key = column[String]("KEY")
    def desc = column[String]("DESC")
    def * = (id, name, created_ts, key, desc) <> (CategoryId.tupled, CategoryId.unapply)
  }

  case class Priority(id: Int, name: String, created_ts: Timestamp, key: String, isEnabled: Boolean)

  class PriorityTable(tag: Tag) extends Table[Priority](tag, "PRIORITY") {
    def id = column[Int]("ID")
    def name = column[String]("NAME")
    def created_ts = column[Timestamp]("CREATED_TS")
    def key = column[String]("KEY")
    def isEnabled = column[Boolean]("IS_ENABLED")
    def * = (id, name, created_ts, key, isEnabled) <> (Priority.tupled, Priority.unapply)
  }

  case class SeverityId(id: Int, name: String, created_ts: Timestamp, key: String, isEnabled: Boolean)

  class SeverityTable(tag: Tag) extends Table[SeverityId](tag, "SEVERITY") {
    def id = column[Int]("ID")
    def name = column[String]("NAME")
    def created_ts = column[Timestamp]("CREATED_TS")
    def key = column[String]("KEY")
    def isEnabled = column[Boolean]("IS_ENABLED")
    def * = (id, name, created_ts, key, isEnabled) <> (SeverityId.tupled, SeverityId.unapply)
  }

  /**
   * Rows are (key, rule name, alert enabled, notifier id) tuples.
   */
  class SystemRules(tag: Tag) extends Table[(String, String, Boolean, Int)](tag, "SYSTEM_RULES") {
    def key = column[String]("KEY")
    def ruleName = column[String]("RULE_NAME")
    def enableAlert = column[Boolean]("ENABLE_ALERT")
    def notifierId = column[Int]("NOTIFIER_ID")
    def * = (key, ruleName, enableAlert, notifierId)
  }

  case class EmailTemplateId(id: Int, subject: String, body: String)

  class EmailTemplateTable(tag: Tag) extends Table[EmailTemplateId](tag, "EMAIL_TEMPLATE") {
    def id = column[Int]("ID")
    def subject = column[String]("SUBJECT")
    def body = column[String]("BODY")
    def * = (id, subject, body) <> (EmailTemplateId.tupled, EmailTemplateId.unapply)
  }

  // ---------- Config database ----------

  class ContextTable(tag: Tag) extends Table[(String, String, Timestamp)](tag, "CONTEXT") {
    /**
     * KEY is the only primary key among the config tables, so a table created from this schema
     * rejects a second row with the same key.
     */
    def key = column[String]("KEY", O.PrimaryKey)
    def mutable_value = column[String]("MUTABLE_VALUE")
    def LastModified = column[Timestamp]("LAST_MODIFIED")
    def * = (key, mutable_value, LastModified)
  }

  /**
   * The audit table has no key, so the same KEY can appear in many rows, and its LAST_MODIFIED
   * uses Joda DateTime, unlike ContextTable.
   */
  class AuditContextTable(tag: Tag) extends Table[(String, String, DateTime)](tag, "AUDIT_CONTEXT") {
    def key = column[String]("KEY")
    def mutable_value = column[String]("MUTABLE_VALUE")
    def LastModified = column[DateTime]("LAST_MODIFIED")
    def * = (key, mutable_value, LastModified)
  }

  /**
   * LOOKUP and VALIDATE have the same three string columns and differ only in table name.
   */
  class LookupTable(tag: Tag) extends Table[(String, String, String)](tag, "LOOKUP") {
    def key = column[String]("KEY")
    def emps = column[String]("EMPS")
    def value = column[String]("VALUE")
    def * = (key, emps, value)
  }

  class ValidateTable(tag: Tag) extends Table[(String, String, String)](tag, "VALIDATE") {
    def key = column[String]("KEY")
    def emps = column[String]("EMPS")
    def value = column[String]("VALUE")
    def * = (key, emps, value)
  }

  /**
   * Rows are (emps, key, position, value) tuples, with POS as the only integer column.
   */
  class ColLookup(tag: Tag) extends Table[(String, String, Int, String)](tag, "COL_LOOKUP") {
    def emps = column[String]("EMPS")
    def key = column[String]("KEY")
    def pos = column[Int]("POS")
    def value = column[String]("VALUE")
    def * = (emps, key, pos, value)
  }

  /**
   * Each KEY is one of the ConfigCategories names. VALUE holds newline-separated "lhs=value"
   * lines, which StartupConfig.getLoaderVal splits and searches. No key is declared, so uniqueness
   * rests on the callers.
   */
  class LoaderTable(tag: Tag) extends Table[(String, String)](tag, "LOADER") {
    def key = column[String]("KEY")
    def value = column[String]("VALUE")
    def * = (key, value)
  }

  /**
   * Rows are (mps, checksum, last modified) tuples.
   */
  class SplTable(tag: Tag) extends Table[(String, String, Timestamp)](tag, "SPL") {
    def mps = column[String]("MPS")
    def chksum = column[String]("CHKSUM")
    def lastModified = column[Timestamp]("LAST_MODIFIED")
    def * = (mps, chksum, lastModified)
  }

  // ---------- Monitoring database ----------

  case class SS(runid: Long, node_id: String, start_ts: Timestamp, heartbeat_ts: Timestamp)

  /**
   * RUNID is an auto-incremented primary key, so an insert leaves it to the database, and each
   * subclass table numbers its runs independently.
   */
  abstract class StartStop(tag: Tag, tableName: String) extends Table[SS](tag, tableName) {
    def runid = column[Long]("RUNID", O.PrimaryKey, O.AutoInc)
    def node_id = column[String]("NODE_ID")
    def start_ts = column[Timestamp]("START_TS")
    def heartbeat_ts = column[Timestamp]("HEARTBEAT_TS")
    /**
     * All four columns map to SS positionally through tupled and unapply.
     */
    def * = (runid, node_id, start_ts, heartbeat_ts) <> (SS.tupled, SS.unapply)
  }

  /**
   * The LCP and C2S tables share these columns and differ only in table name.
   */
  class LcpStartStop(tag: Tag) extends StartStop(tag, "LCP_START_STOP")

  class C2sStartStop(tag: Tag) extends StartStop(tag, "C2S_START_STOP")
}
