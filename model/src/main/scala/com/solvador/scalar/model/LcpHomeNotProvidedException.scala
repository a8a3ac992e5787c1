/*
 * Variant of InitException for the home directory; RunEnvironment.home_dir passes it lcp.home.
 */
package com.solvador.scalar.model

class LcpHomeNotProvidedException(vmParm: String) extends InitException(vmParm)
