/*
 * Singleton mixing SchemaDao with OpsDatabaseAccess, whose getValidVersion returns the fixed
 * string "161".
 */
package com.solvador.scalar.model

object OpsSchemaDao extends SchemaDao with OpsDatabaseAccess {
  override val getValidVersion: String = "161"
}
