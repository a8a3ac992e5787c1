/*
 * Logs an actor's lifecycle through one logger shared via the companion object: restarts as errors
 * with their cause, and stop as an error or as debug depending on which concrete trait is mixed
 * in, since each of those only fixes the flag the sealed base reads.
 */
package com.solvador.scalar.model.failuredefs

import akka.actor.Actor
import com.solvador.scalar.model.Logger

object ActorFailureHandler extends Logger {
  val logger = Logging(this)
}

sealed trait ActorFailureHandlerPostStopError extends Actor {

  import ActorFailureHandler.logger._

  val isPostStopError: Boolean

  override def postStop() {
    // Names the superclass of the runtime class, not the runtime class itself.
    val msg = s"Actor POST-STOP. Name = ${self.path.toStringWithoutAddress}, Class = ${this.getClass.getSuperclass.getName}"
    if (isPostStopError) {
      error(NoMPS, msg, false)
    } else debug(msg)
  }

  override def preRestart(reason: Throwable, message: Option[Any]) {
    error(reason, NoMPS,
      s"Actor PRE-RESTART. Name = ${self.path.toStringWithoutAddress}, Class = ${this.getClass.getSuperclass.getName}, Reason = ${reason.getMessage}", true)
    // Stops the old children and runs postStop, so the new instance does not duplicate them.
    super.preRestart(reason, message)
  }
  /**
   * Runs on the fresh instance after preRestart ran on the old one, so every restart leaves two
   * error entries.
   */
  override def postRestart(reason: Throwable) {
    error(reason, NoMPS, s"PostRestart after error $reason", true)
    // Runs preStart on the new instance.
    super.postRestart(reason)
  }
}

trait ActorFailureHandler extends ActorFailureHandlerPostStopError {
  override val isPostStopError: Boolean = true
}

trait ActorFailureHandlerPostStopNotError extends ActorFailureHandlerPostStopError {
  override val isPostStopError: Boolean = false
}
