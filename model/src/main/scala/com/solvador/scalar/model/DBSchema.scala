/*
 * Pairs each database's table objects with the object that tracks its schema version, giving four
 * fixed schemas: rules, monitoring, config and ops.
 */
package com.solvador.scalar.model

/**
 * What's a schema without concrete tables and concrete versions?
 */
case class DBSchema(schemas: Iterable[TableInfo], versionTable: DBVersion)

object DBSchema {
  /**
   * Being lazy, each schema and the objects it lists are only initialised when the schema is first
   * read.
   */
  lazy val RULES_DB_SCHEMA = DBSchema(
    Seq(
      AlertsTableDao,
      CategoryTableDao,
      EmailTemplateDao,
      PriorityTableDao,
      RulesDao,
      SeverityTableDao,
      SystemRulesDao
    ),
    RulesSchemaDao
  )

  lazy val MONITORING_DB_SCHEMA = DBSchema (
    Seq(
      LcpStartStopDao,
      C2sStartStopDao
    ),
    MonitorigSchemaDao
  )

  lazy val CONFIG_DB_SCHEMA = DBSchema(
    Seq(
      ContextTableDao,
      LookupTableDao,
      ValidateTableDao,
      AuditContextDao,
      ColLookupTableDao,
      LoaderDao,
      SplTableDao
    ),
    ConfigSchemaDao
  )
  /**
   * The version object is held apart from the table list, so it sits outside the tables iterated
   * through schemas.
   */
  lazy val OPS_DB_SCHEMA = DBSchema(
    Seq(
      OpsDao,
      SplitFileDao,
      CompressedFilesDao,
      OmittedFilesDao
    ),
    OpsSchemaDao
  )
}
