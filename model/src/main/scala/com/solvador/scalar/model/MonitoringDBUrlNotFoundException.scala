/*
 * Variant of InitException for the monitoring DB; RunEnvironment.monitoringDbUrl passes it
 * monitoring.db.url.
 */
package com.solvador.scalar.model

class MonitoringDBUrlNotFoundException(vmParm: String) extends InitException(vmParm)
