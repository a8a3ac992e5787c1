/*
 * Variant of InitException for the config DB; RunEnvironment.configDbUrl passes it config.db.url.
 */
package com.solvador.scalar.model

class ConfigDBUrlNotFoundException(vmParm: String) extends InitException(vmParm)
