/*
 * Base for startup failures: vmParm "x" gives the message "-Dx was not provided as vm param".
 */
package com.solvador.scalar.model

class InitException(vmParm: String) extends RuntimeException(s"-D$vmParm was not provided as vm param")
