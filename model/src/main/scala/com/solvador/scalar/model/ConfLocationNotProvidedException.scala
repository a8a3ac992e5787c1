/*
 * Variant of InitException for the config location; RunEnvironment.conf_dir passes it lcp.conf.
 */
package com.solvador.scalar.model

class ConfLocationNotProvidedException(vmParm: String) extends InitException(vmParm)
