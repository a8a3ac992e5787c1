/*
 * Ties the schema-version table to the config database and declares the version it accepts as
 * valid.
 */
package com.solvador.scalar.model

object ConfigSchemaDao extends SchemaDao with ConfigDatabaseAccess {
  override val getValidVersion = "161"
}
