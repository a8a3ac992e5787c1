/*
 * Holds the shared message types that actors exchange for notification, rules routing, loading,
 * Cassandra output and bundle context creation, along with a few shared helpers. IdentifyFile
 * splits a file path below a root directory into customer, manufacturer, product and schema.
 * mpsString joins the last three of these to key the concurrent LoadingFiles map, which holds six
 * stage statuses for each file. The findXStatus methods read one status by its position, and the
 * setXStatusFailed methods mark one stage failed with a compare-and-replace loop. shutdown needs
 * BaseSystem.basesystemRef to be set first, or the Shutdown message is skipped.
 */
package com.solvador.scalar

import java.io._
import java.util.concurrent.TimeUnit

import akka.actor._
import com.solvador.scalar.h2.h2utils._
import com.solvador.scalar.model.types._

import scala.collection.JavaConverters._
import scala.collection.immutable.HashMap
import scala.concurrent.duration.Duration
import scala.collection.concurrent.{ Map => CMap }
import scala.concurrent.{ Await, Future }
import shapeless.tag
import shapeless.tag._

package object model extends Logger with RunEnvironment {

  /**
   * Lazy, so the logger is created on first use rather than when the package object is
   * initialised.
   */
  private final lazy val logger = Logging(this)

  sealed trait NotificationMessage
  case class NotifyBundleSuccess(mps: String, ctxColumns: Map[String, String], notifierId: Int) extends NotificationMessage
  case class NotifyByMail(templateId: Int, ruleId: Long, ruleColumns: Map[String, DataValue], context: Map[String, String], bodySubjectMsg: Option[SubjectBody]) extends NotificationMessage
  case class SubjectBody(subject: String, body: String)
  type PersistArgument = (Map[String, String], Map[String, Long], Map[String, Double])

  case class NotifyCriticalFailureByMail(ctxColumns: Map[String, String], notifierId: Int, msg: String) extends NotificationMessage

  case class RulePersistMap(map: HashMap[String, String])

  sealed trait HasFSMActor {
    def fsmActorRef: ActorRef
  }

  /**
   * fsmActorRef satisfies HasFSMActor, so code that only needs the actor can take any HasFSMActor.
   */
  case class RulesRouteParam(override val fsmActorRef: ActorRef,
    alerts: AlertId,
    categoryId: CategoryId, severityId: SeverityId, priorityId: Priority,
    email: Option[EmailTemplateId], label: Option[String]) extends HasFSMActor

  case class GoldenConfig(golden: Boolean, category: String, subcategory: String)
  /**
   * b_prop defaults to None, so callers without a golden configuration can omit it.
   */
  case class BundleDetails(seenid: Seenid, b_prop_str: Option[BundleProperties], b_type: BundleType.BundleType,
    b_state: BundleSignatureState.BundleSignatureState, rxFileCount: RxFileCount, pxFileCount: Option[PxFileCount], b_prop: Option[GoldenConfig] = None)

  // These case objects are used as Akka messages
  case object Shutdown

  /**
   * loglevel takes its message by name; it defaults to info logging, and callers can pass another
   * logging function of the same shape.
   */
  def printAndLog(msg: String, loglevel: (=> String) => Unit = logger.info(_)) = {
    loglevel(msg)
  }

  /**
   * Await.result throws a TimeoutException if the system has not terminated within 60 seconds, and
   * then the completion message is never logged.
   */
  def shutdown(implicit system: ActorSystem) {
    BaseSystem.basesystemRef.foreach(_ ! Shutdown)
    val ft: Future[_] = system.terminate()
    Await.result(ft, Duration(60, TimeUnit.SECONDS))
    printAndLog(s"shutdown complete.")
  }

  //This singleton class is setup to store the reference to Base System Actor
  object BaseSystem {
    /**
     * Mutable and unsynchronised; while it is None, shutdown sends no Shutdown message and only
     * terminates the actor system.
     */
    var basesystemRef: Option[ActorRef] = None
  }

  /**
   * With path "/perm/" and "/" as separator, "/perm/acme/m1/p1/s1/f.gz" is stripped to
   * "acme/m1/p1/s1/f.gz", giving customer acme, manufacturer m1, product p1 and schema s1. Any
   * part not reached stays an empty string.
   */
  def IdentifyFile(name: String, customerFromOps: Boolean = false, seenid: Seenid = tag[SeenidT][Long](-1), path: String = PathsConfigValues.permPath): CMPS = {
    var customer = tag[CustomerT][String]("")
    var manufacturer = tag[ManufacturerT][String]("")
    var product = tag[ProductT][String]("")
    var splcomp = tag[SchemaT][String]("")
    // When there are too few path segments, head on an empty array throws; the parts assigned
    // before that point keep their values. Customer is assigned last, so after such a failure it
    // is always empty.
    try {

      val dirs = name.stripPrefix(path).split(filesep)
      manufacturer = tag[ManufacturerT][String](dirs.tail.head)
      product = tag[ProductT][String]((dirs.tail.tail).head)
      splcomp = tag[SchemaT][String]((dirs.tail.tail.tail).head)
      //Collect data from ops tab if customerFromOps is true else take from directory structure
      if (customerFromOps) {
        // A null or empty lookup result falls back to the first path segment. An exception from
        // the lookup is caught below, which leaves customer empty while the other three parts are
        // already set.
        customer = tag[CustomerT][String](OpsDao.getCustomerBySeenIdName(seenid, name))
        if (customer == null || customer.isEmpty) {
          customer = tag[CustomerT][String](dirs.head)
        }
      } else {
        customer = tag[CustomerT][String](dirs.head)
      }

    } catch {

      case e: Exception =>
        val mps = (manufacturer, product, splcomp)
        logger.error(e, mps.toString, s"SOME PART of path structure was missing, Customer=$customer, Manufacturer=$manufacturer, Product=$product, Schema=$splcomp", true)
    }
    (customer, manufacturer, product, splcomp)
  }

  /**
   * Field order matters: findStatus reads fields by position, from 0 for cassStatus to 5 for
   * kafkaStatus.
   */
  case class StatusCache(cassStatus: Status.Status, solrStatus: Status.Status, rulesStatus: Status.Status, alertStatus: Status.Status, redisStatus: Status.Status, kafkaStatus: Status.Status)

  /**
   * Status of each file being loaded, keyed by (mps, filename).
   */

  val LoadingFiles: CMap[(String, String), StatusCache] = new java.util.concurrent.ConcurrentHashMap[(String, String), StatusCache].asScala

  /**
   * The customer is dropped, so in the example above the key part is "m1/p1/s1". When IdentifyFile
   * failed, the missing parts are empty and the result is just separators.
   */
  def mpsString(filename: String) = {
    val cmps = IdentifyFile(filename)
    cmps._2 + filesep + cmps._3 + filesep + cmps._4
  }

  /**
   * Returns None both for a (mps, filename) key that is not present and for a null field. The cast
   * assumes pos names one of the six Status fields.
   */
  private def findStatus(filename: String, pos: Int): Option[Status.Status] = {
    val mps = mpsString(filename)
    LoadingFiles.get((mps, filename)).flatMap(sc => Option(sc.productElement(pos).asInstanceOf[Status.Status]))
  }

  def findCassandraStatus(filename: String): Option[Status.Status] = findStatus(filename, 0)

  def findSolrStatus(filename: String): Option[Status.Status] = findStatus(filename, 1)

  def findRulesStatus(filename: String): Option[Status.Status] = findStatus(filename, 2)

  def findAlertsStatus(filename: String): Option[Status.Status] = findStatus(filename, 3)

  def findRedisStatus(filename: String): Option[Status.Status] = findStatus(filename, 4)

  def findKafkaStatus(filename: String): Option[Status.Status] = findStatus(filename, 5)

  // Only an existing entry is touched; a missing key stays absent. Only the given stage changes,
  // and the replace is tried again when another thread changed the entry in between.
  private def setStatusFailed(filename: String, failed: StatusCache ⇒ StatusCache) {
    val key = (mpsString(filename), filename)
    var sc = LoadingFiles.get(key)
    // replace succeeds only while the entry still equals s. If the entry was removed in the
    // meantime, get returns None and the loop stops without writing.
    while (sc.exists(s ⇒ !LoadingFiles.replace(key, s, failed(s)))) sc = LoadingFiles.get(key)
  }

  def setCassandraStatusFailed(filename: String) = setStatusFailed(filename, _.copy(cassStatus = Status.Failed))

  def setSolrStatusFailed(filename: String) = setStatusFailed(filename, _.copy(solrStatus = Status.Failed))

  def setRulesStatusFailed(filename: String) = setStatusFailed(filename, _.copy(rulesStatus = Status.Failed))

  def setAlertsStatusFailed(filename: String) = setStatusFailed(filename, _.copy(alertStatus = Status.Failed))

  def setRedisStatusFailed(filename: String) = setStatusFailed(filename, _.copy(redisStatus = Status.Failed))

  def setKafkaStatusFailed(filename: String) = setStatusFailed(filename, _.copy(kafkaStatus = Status.Failed))

  val NA = "NA"
  sealed trait RulesMessage
  /*
 *Rules Routing Messages
 * */
  sealed trait RulesRoutingMessage extends RulesMessage

  case class BundleCompleteState(seenid: Seenid, splPath: String) extends RulesRoutingMessage

  case class FileCompleteState(splinstance: Splinstance) extends RulesRoutingMessage

  case class ResetTableLevelRule(splinstance: String) extends RulesRoutingMessage

  sealed trait LoaderMessage
  case class CheckBundleDone(seenId: Seenid, filename: String, cmps: CMPS, splinstance: Splinstance, bundle_id: Option[String], contextstrings: Option[HashMap[String, String]]) extends LoaderMessage

  case class CompilerFree(splCompilerName: Splinstance, filename: String, seenId: Seenid, cmps: CMPS) extends LoaderMessage
  case class PerfAck(pos: Long) extends LoaderMessage
  case class ResetLoader(filename: String, filePathOriginal: String, linecount: Long, seenId: Seenid, fileformat: FileFormat.Value,
    filetype: OpsConfigurations.FileType.FileType, ec_cxt: Customer, obs_ts: Obsts, contextstrings: HashMap[String, String],
    bundleProp: Option[GoldenConfig], bundleId: Bundleid, bundleName: String, bp: Option[scala.collection.Map[String, String]]) extends LoaderMessage
  case class Work(mps: String) extends LoaderMessage
  case class WorkCompleted(splinstance: Splinstance) extends LoaderMessage
  case class ZeroPerf(spl: String, route: List[String], ts: Long) extends LoaderMessage
  case object CompilerFreeCompleted extends LoaderMessage
  case object ResetLoaderComplete extends LoaderMessage
  case object TcpConnect extends LoaderMessage
  case object StartStream extends LoaderMessage
  case object FileDoneMsg extends LoaderMessage
  /**
   * Does not extend LoaderMessage, so it falls outside that sealed hierarchy and its
   * exhaustiveness checks.
   */
  case class BundleDoneMsg(seenId: Seenid, filename: String, cmps: CMPS, splinstance: Option[Splinstance], contextstrings: Option[HashMap[String, String]] = None, bundleState: Option[SelectResult] = None)
  case class SelectResult(pxFileCount: Option[PxFileCount] = None, rxFileCount: Option[RxFileCount] = None, bundleName: Option[BundleName] = None)
  case class WorkTest(mps: String, seenId: Seenid, permanentFilePath: String)
  case class MPSAndSeenIdForTest(mps: String, seenId: Seenid, bundleName: String)

  sealed trait CassandraMessages
  case class OutputAlertData(data: Map[String, DataValue]) extends CassandraMessages
  case class OutputEmailData(data: Map[String, DataValue]) extends CassandraMessages
  case class Templates(alertMsg: String, labelMsg: Option[String], bodySubjectMsg: Option[SubjectBody])

  /**
   * object ColumnType extends Enumeration containing the different types of columns
   */
  object ColumnType extends Enumeration {
    type ColumnType = Value

    /**
     * Only the first character of the type and, for i and r, the length decide the result: ("int",
     * 32) gives INTEGER, ("int", 64) gives LONG, ("real", 32) gives FLOAT, and a missing ddl gives
     * STRING. An empty type string makes head throw.
     */
    def get(column_name: String, ddl: Option[(String, Int, String, String)], splline: Int): ColumnType = ddl match {
      case Some((typ, len, _, _)) =>
        typ.head match {
          case 'i' => if (len == 32) INTEGER else LONG
          case 'r' => if (len == 32) FLOAT else DOUBLE
          case 's' => STRING
          case 't' => TIME
          case _ =>
            logger.error(logger.NoMPS, s"COLUMN $column_name, ddl ($ddl) not understood, l# $splline", false)
            UNKNOWN
        }
      case None => STRING
    }

    /**
     * Declaration order fixes the ids, from INTEGER = 0 to UNKNOWN = 6.
     */
    val INTEGER, LONG, FLOAT, DOUBLE, STRING, TIME, UNKNOWN = Value
  }

  /**
   * Every request that extends this carries its mps string as a field.
   */
  sealed trait MPSRequest {
    def mps: String
  }

  sealed trait ContextExceptionRequest extends MPSRequest

  /**
   * senderActor is carried inside the message so that the matching SingleFileBundleContextResponse
   * can be sent back to the original requester.
   */
  case class CreateSingleFileBundleContext(seenid: Seenid,
    mps: String,
    isStream: Boolean,
    finalFile: File,
    finalFilePath: BundleName,
    fileInWatched: File,
    singleFileDir: File,
    finalSize: RxSize,
    bundleType: BundleType.BundleType,
    gbStudioState: Option[OpsConfigurations.ProcessingState.ProcessingState],
    senderActor: ActorRef) extends MPSRequest with ContextExceptionRequest

  /**
   * Mirrors the request, but carries the size as PxSize where the request had RxSize, and names
   * the id seen_id.
   */
  case class SingleFileBundleContextResponse(isStream: Boolean,
    finalFile: File,
    finalFilePath: BundleName,
    fileInWatched: File,
    singleFileDir: File,
    seen_id: Seenid,
    mps: String,
    finalSize: PxSize,
    bundleType: BundleType.BundleType,
    gbStudioState: Option[OpsConfigurations.ProcessingState.ProcessingState],
    senderActor: ActorRef)

  /**
   * Answered by CreateBundleContextResponse, which keeps only seenid and mps.
   */
  case class CreateBundleContext(seenid: Seenid,
    mps: String,
    bundleName: BundleName,
    bundleSize: RxSize,
    senderActor: ActorRef) extends MPSRequest with ContextExceptionRequest

  case class CreateBundleContextResponse(seenid: Seenid, mps: String)

  case class CreateCompressedFileBundleContext(gbStudioState: Option[OpsConfigurations.ProcessingState.ProcessingState],
    fileInWatched: File, fileInPermanent: File, seenId: Seenid,
    bundleDirFile: File, bundleDirPath: String, bundlePath: BundleName,
    senderActor: ActorRef, bundleSize: RxSize, mps: String) extends MPSRequest with ContextExceptionRequest

  /**
   * Repeats every field of CreateCompressedFileBundleContext, senderActor included, so the
   * receiver can carry on without any other state.
   */
  case class CompressedFileBundleResponse(
    gbStudioState: Option[OpsConfigurations.ProcessingState.ProcessingState],
    fileInWatched: File, fileInPermanent: File,
    seenId: Seenid, bundleDirFile: File,
    bundleDirPath: String, bundlePath: BundleName,
    senderActor: ActorRef, bundleSize: RxSize, mps: String)

}
