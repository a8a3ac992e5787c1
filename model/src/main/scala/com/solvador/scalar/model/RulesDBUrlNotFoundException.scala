/*
 * Variant of InitException for the rules DB; RunEnvironment.rulesDbUrl passes it rules.db.url.
 */
package com.solvador.scalar.model

class RulesDBUrlNotFoundException(vmParm: String) extends InitException(vmParm)
