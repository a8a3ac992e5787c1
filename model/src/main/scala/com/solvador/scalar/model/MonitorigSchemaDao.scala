/*
 * Singleton mixing SchemaDao with MonitoringDatabaseAccess, whose getValidVersion returns the
 * fixed string "161".
 */
package com.solvador.scalar.model

object MonitorigSchemaDao extends SchemaDao with MonitoringDatabaseAccess {
  override val getValidVersion: String = "161"
}
