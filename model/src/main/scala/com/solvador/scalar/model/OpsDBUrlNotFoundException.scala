/*
 * Variant of InitException for the ops DB; RunEnvironment.opsDBUrl passes it ops.db.url.
 */
package com.solvador.scalar.model

class OpsDBUrlNotFoundException(vmParm: String) extends InitException(vmParm)
