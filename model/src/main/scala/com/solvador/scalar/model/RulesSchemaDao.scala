/*
 * Singleton mixing SchemaDao with RulesDatabaseAccess, whose getValidVersion returns the fixed
 * string "161".
 */
package com.solvador.scalar.model

object RulesSchemaDao extends SchemaDao with RulesDatabaseAccess {
  override val getValidVersion: String = "161"
}
