/*
 * Represents an outcome as a sealed result with two cases: a Failure holding a message, or the
 * single Success object.
 */
package com.solvador.scalar.model

object Result {
  sealed trait Result {
    def isSuccess: Boolean
    def getErrorMessage: String
  }
  case class Failure(val failureMessage: String) extends Result { 
    override def isSuccess = false
    override def getErrorMessage = failureMessage 
  }
  case object Success extends Result {
    override def isSuccess = true
    /**
     * Success has no message, so an empty string is returned; check isSuccess rather than the
     * message.
     */
    override def getErrorMessage = ""
  }
}
