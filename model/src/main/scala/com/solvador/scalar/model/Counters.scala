/*
 * Holds fixed string keys, one per counted event, grouped by the store or resource they concern:
 * files, ops, split and lookup tables, audit, loader, schemas, reference tables and service
 * configs. Most keys pair the resource with a Creates, Requests, Updates or Deletes suffix.
 * Callers pass these strings so the same key always reaches the counter registry.
 */
package com.solvador.scalar.model

/**
 * Counter names collected by Metrics.
 */
object Counters {
  /**
   * The key is "omittedFilesInserts", not "...Creates", so reported counters show that string
   * rather than the val name.
   */
  val OmittedFilesCreates = "omittedFilesInserts"
  val OmittedFilesRequests = "omittedFilesRequests"
  val OmittedFilesDeletes = "omittedFilesDeletes"
  val OmittedFilesUpdates = "omittedFilesUpdates"
  val CompressedFilesCreates = "compressedFilesCreates"
  val CompressedFilesRequests = "compressedFilesRequests"
  val CompressedFilesDeletes = "compressedFilesDeletes"
  /**
   * The val name says "File" but the key says "Files", in line with the other compressed-file
   * keys.
   */
  val CompressedFileUpdates = "compressedFilesUpdates"
  val OpsCreates = "opsCreates"
  val OpsRequests = "opsRequests"
  val OpsUpdates = "opsUpdates"
  val OpsDeletes = "opsDeletes"
  val StopStartCreates = "stopStartCreates"
  val StopStartUpdates = "stopStartUpdates"
  val SplitFileCreates = "splitFileCreates"
  val SplitFileRequests = "splitFileRequests"
  val SplitFileUpdates = "splitFileUpdates"
  val SplitFileDeletes = "splitFileDeletes"
  val SplTableCreates = "splTableCreates"
  val SplTableRequests = "splTableRequests"
  val SplTableUpdates = "splTableUpdates"
  val SplTableDeletes = "splTableDeletes"
  
  val ContextTableRequests = "contextTableRequests"
  val C2STableRequests     = "c2sTableRequests"
  val ValidateTableRequests = "validateTableRequests"
  val LookupTableRequests  = "lookupTableRequests"
    
  val AuditTableCreates = "auditTableCreates"
  /**
   * This key is "logSignatureDeletes", so it will not appear under an audit-table name in reports.
   */
  val AuditTableDeletes = "logSignatureDeletes"
  
  val LoaderCreates = "loaderCreates"
  val LoaderRequests = "loaderRequests"
  val LoaderDeletes = "loaderDeletes"

  val OpsSchemaCreates      = "opsSchemaCreates"
  val OpsSchemaRequests     = "opsSchemaRequests"
  val RulesSchemaCreates    = "rulesSchemaCreates"
  val RulesSchemaRequests   = "rulesSchemaRequests"
  val ConfigSchemaCreates   = "configSchemaCreates"
  val ConfigSchemaRequests  = "configSchemaRequests"
  val MonitorSchemaCreates  = "monitorSchemaCreates"
  val MonitorSchemaRequests = "monitorSchemaRequests"
  val RulesRequests         = "rulesRequests"
  val EmailTemplateCreates  = "emailTemplateCreates"
  val EmailTemplateRequests = "emailTemplateRequests"
  val SystemRulesCreates 	= "systemRulesCreates"
  val SystemRulesRequests 	= "systemRulesRequests"

  val AlertsTableRequests 	 	= "alertsTableRequests"
  val LcpFailuresTableCreates 	= "lcpFailuresTableCreates"
  /**
   * These vals end in "Request" while their keys end in "Requests".
   */
  val CategoryTableRequest		= "categoryTableRequests"
  val PriorityTableRequest		= "priorityTableRequests"
  val SeverityTableRequest		= "severityTableRequests"
  val ColLookupRequests			= "colLookupRequests"
    
  /**
   * Config keys end in singular "Request", unlike most table keys above.
   */
  val C2sConfigRequest 		= "c2sConfigRequest"
  /**
   * The key is "optionalConfigRequest", not a core-config name.
   */
  val CoreConfigRequest 	= "optionalConfigRequest"
  val RedisConfigRequest 	= "redisConfigRequest"
  /**
   * The key adds "Config" that the val name lacks.
   */
  val SolrRequest 			= "solrConfigRequest"
  val CassandraConfigRequest = "cassandraConfigRequest"
  
  val MailApiConfigRequest 	= "mailApiConfigRequest"
  val VaultConfigRequest 	= "vaultConfigRequest"
  val KafkaConfigRequest 	= "kafkaConfigRequest"
  
}
