/*
 * Models failure reports as case classes grouped under sealed subsystem traits. Each failure wraps
 * a MsgTemplate holding an optional key and seen id, the message text, an optional file name, a
 * creation timestamp and a node id. Because every trait here is sealed, all their subclasses live
 * in this file, so a match over one group can be checked for exhaustiveness. Each failure inherits
 * tId from TemplateId, which yields 9999 unless the class overrides it, as the two context
 * assertion classes do. BundleOps and RTFDefaults carry no MsgTemplate and sit outside the failure
 * hierarchy.
 */
package com.solvador.scalar.model.failuredefs

import java.sql.Timestamp
import java.util.Calendar.getInstance

import com.solvador.scalar.model.StartupConfig._

import scala.collection.immutable.HashMap

/**
 * Companion holding the fallback template id shared by every TemplateId subtype.
 */
object TemplateId
{
	/**
	 * Returned by tId whenever a message supplies no id of its own.
	 */
	val DEFAULT_ID = 9999
}

sealed trait TemplateId
{
	import TemplateId._
	/**
	 * A concrete default, so only classes that carry an explicit id need to override it; every
	 * plain single-argument failure below reports 9999.
	 */
	def tId: Int = DEFAULT_ID
}

/**
 * Root of every failure message; because it and TemplateId are sealed, any class extending it must
 * be declared in this file.
 */
sealed trait FailureMessageTemplate extends TemplateId { def msgTemplate: MsgTemplate }

/**
 * Adds string options to a failure; both context classes implementing it narrow the map to the
 * immutable HashMap.
 */
sealed trait FailureTemplateWithOptions extends FailureMessageTemplate { def msgOptions: Map[String, String] }

/**
 * Default arguments are evaluated on each construction, so ts is the wall-clock time when this
 * MsgTemplate is built, and nodeId is read from StartupConfig's lcp_node_id at that moment unless
 * the caller passes one. Callers must still supply key and seenId, using None when absent.
 */
case class MsgTemplate(key: Option[String],
					   seenId: Option[Long],
					   msg: String,
					   filename: Option[String] = None,
					   ts: Timestamp = new Timestamp(getInstance.getTimeInMillis),
					   nodeId: Option[String] = Some(lcp_node_id))

// Each Message Template should follow the following structure
//
//sealed trait name-of-the-topic extends FailureMessageTemplate
//case class message-name-1 (msgTemplate: MsgTemplate) extends name-of-the-topic
//case class message-name-2 (msgTemplate: MsgTemplate) extends name-of-the-topic
//case class message-name-3 (msgTemplate: MsgTemplate) extends name-of-the-topic

// Parser Message Templates goes here
sealed trait SPLFailureMsg 			                         					   extends FailureMessageTemplate
/**
 * Like each single-argument failure below, this class takes only the MsgTemplate and keeps the
 * default tId of 9999.
 */
case class SPLCompilationFailure	     (msgTemplate: MsgTemplate)		                   extends SPLFailureMsg
case class SPLParsingFailure		     (msgTemplate: MsgTemplate)		                   extends SPLFailureMsg

// Watcher and LogVault Message Templates goes here
sealed trait LogVaultFailureMsg				                                           extends FailureMessageTemplate
/**
 * A match on LogVaultFailureMsg must cover all seven classes from here down to be exhaustive.
 */
case class S3InvalidBucketFailure	     (msgTemplate: MsgTemplate)		                   extends LogVaultFailureMsg
case class S3CredentialsFailure		     (msgTemplate: MsgTemplate)		                   extends LogVaultFailureMsg
case class S3InitFailure			     (msgTemplate: MsgTemplate)	                       extends LogVaultFailureMsg
case class S3NetWorkFailure		         (msgTemplate: MsgTemplate)                        extends LogVaultFailureMsg
case class FSInvaidFailure			     (msgTemplate: MsgTemplate)		                   extends LogVaultFailureMsg
case class FSAccessFailure			     (msgTemplate: MsgTemplate)		                   extends LogVaultFailureMsg
case class FSNotExistFailure		     (msgTemplate: MsgTemplate)		                   extends LogVaultFailureMsg

// Extract Message Templates go here
sealed trait ExtractFailureMsg 							                               extends FailureMessageTemplate
/**
 * The extract group has exactly these two members, so a match on ExtractFailureMsg needs only
 * these two cases.
 */
case class UnzipFailure				     (msgTemplate: MsgTemplate)			               extends ExtractFailureMsg
case class UntarFailure				     (msgTemplate: MsgTemplate)			               extends ExtractFailureMsg

// Solr Message Templates go here
sealed trait SolrFailureMsg 							                               extends FailureMessageTemplate
case class SolrCoreFailure			     (msgTemplate: MsgTemplate)		                   extends SolrFailureMsg
case class SolrNodeFailure			     (msgTemplate: MsgTemplate)		                   extends SolrFailureMsg
case class SolrIndexingFailure		     (msgTemplate: MsgTemplate)	                       extends SolrFailureMsg

// ZK HC Message Templates go here
sealed trait ZkFailureMsg 							                               extends FailureMessageTemplate
case class ZkClientConnectionLost	     (msgTemplate: MsgTemplate)	                       extends ZkFailureMsg

// Cassandra Message Templates go here
sealed trait CassandraFailureMsg						                               extends FailureMessageTemplate
case class CassandraNodeFailure		     (msgTemplate: MsgTemplate)		                   extends CassandraFailureMsg
case class CassandraKeySpaceFailure	     (msgTemplate: MsgTemplate)		                   extends CassandraFailureMsg

// Context Message Templates go here
sealed trait ContextFailureMsg 						                               extends FailureMessageTemplate
/**
 * msgOptions is typed as the immutable HashMap, so callers must pass a HashMap even though
 * FailureTemplateWithOptions only asks for a Map.
 */
case class ContextAssertionFailure	    (msgTemplate: MsgTemplate,
										msgOptions: HashMap[String, String],
                                        templateId: Option[Int] = None)                    extends ContextFailureMsg with FailureTemplateWithOptions
									    {
                                            /**
                                             * The qualified super call reaches the TemplateId
                                             * default through the direct parent ContextFailureMsg,
                                             * so templateId None gives 9999 while Some(42) gives
                                             * 42.
                                             */
                                            override def tId: Int = templateId.getOrElse(super[ContextFailureMsg].tId)
                                        }
case class ContextCompilationFailure	(msgTemplate: MsgTemplate)				           extends ContextFailureMsg
case class ContextKeyFailure			(msgTemplate: MsgTemplate)                         extends ContextFailureMsg
/**
 * Unlike ContextAssertionFailure, the template id here is mandatory, so no instance falls back to
 * the default.
 */
case class ContextAssertBundleFail      (msgTemplate: MsgTemplate,
                                        msgOptions: HashMap[String, String],
	                                    templateId: Int)                                   extends ContextFailureMsg with FailureTemplateWithOptions
                                         {
                                            /**
                                             * Returns the constructor value directly; an instance
                                             * built with templateId 7 reports tId 7.
                                             */
                                            override def tId: Int = templateId
                                         }

// ContextExtractor Message Templates go here
sealed trait LoaderFailureMsg 							                               extends FailureMessageTemplate
case class LoadSystemFailure			(msgTemplate: MsgTemplate)				           extends LoaderFailureMsg
case class MandatoryColsFailure         (msgTemplate: MsgTemplate)                         extends LoaderFailureMsg
case class BundleSignFailure            (msgTemplate: MsgTemplate)                         extends LoaderFailureMsg

// H2 Message Templates go here
sealed trait H2FailureMsg 							                               extends FailureMessageTemplate
case class H2InitFailure			    (msgTemplate: MsgTemplate)				           extends H2FailureMsg
case class H2TableCreationFailure		(msgTemplate: MsgTemplate)				           extends H2FailureMsg
case class H2UninitialzedFailure        (msgTemplate: MsgTemplate)				           extends H2FailureMsg

// Rule Message Templates go here
sealed trait RuleFailureMsg				                               extends FailureMessageTemplate
case class RuleCompilationFailure		(msgTemplate: MsgTemplate)				           extends RuleFailureMsg
case class RuleTemplateMissingFailure   (msgTemplate: MsgTemplate)   				       extends RuleFailureMsg
case class RuleFailure			        (msgTemplate: MsgTemplate)                      extends RuleFailureMsg

// Actor Creation Failure Messages go here
sealed trait ActorCreationFailureMsg                                                   extends FailureMessageTemplate

/**
 * Six actor initialisation failures share this trait; each keeps the default tId.
 */
case class RuleActorInitFailure         (msgTemplate: MsgTemplate)                     extends ActorCreationFailureMsg
case class NotifiyActorInitFailure      (msgTemplate: MsgTemplate)                     extends ActorCreationFailureMsg
case class LoadSystemActorInitFailure   (msgTemplate: MsgTemplate)                     extends ActorCreationFailureMsg
case class SolrActorInitFailure         (msgTemplate: MsgTemplate)                     extends ActorCreationFailureMsg
case class CassandraActorInitFailure    (msgTemplate: MsgTemplate)                     extends ActorCreationFailureMsg
case class WatcherActorInitFailure      (msgTemplate: MsgTemplate)                     extends ActorCreationFailureMsg

// BundleOp Messages go here
sealed trait BundleOps
/**
 * Not a failure message: it has no MsgTemplate and no tId, and pairs a context map with a notifier
 * id.
 */
case class BundleDone                    (Context: HashMap[String,String],
                                         notifierId: Int)                              extends BundleOps

sealed trait RTFDefaults
/**
 * Also outside the failure hierarchy; it carries only an integer id and no MsgTemplate.
 */
case class SetDefaultTemplateForSysRules (id: Int)                	                   extends RTFDefaults

// Cluster Messages go here
sealed trait ClusterMessages                                                           extends FailureMessageTemplate
/**
 * Cluster messages join the failure hierarchy directly, so ConfigError also reports the default
 * tId of 9999.
 */
case class ConfigError                  (msgTemplate: MsgTemplate)                     extends ClusterMessages
