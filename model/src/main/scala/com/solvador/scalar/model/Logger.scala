/*
 * Creates one lazily built Akka actor system and stream materializer, and routes every unhandled
 * message to an actor that logs it as an error. Classes mixing in the trait call Logging with any
 * value to get a level-checked wrapper around an Akka bus logger named after that value's runtime
 * class. The wrapper's overloads prefix text with a bracketed tag, and error overloads can add an
 * alert marker.
 */
package com.solvador.scalar.model

import akka.actor._
import akka.event.{LogSource, LoggingAdapter}
import akka.stream.ActorMaterializer

object ActorSystemObj extends RunEnvironment {
  implicit lazy val system = ActorSystem("Scalar", config)
  implicit lazy val materializer = ActorMaterializer()(system)
  implicit lazy val props = Props[UnhandledLogger]
  // Route messages that no actor handled to UnhandledLogger
  system.eventStream.subscribe(system.actorOf(props), classOf[UnhandledMessage])
}

trait Logger {
  /**
   * Reading this initialises ActorSystemObj, which starts the system and the unhandled-message
   * subscription.
   */
  private[this] val system = ActorSystemObj.system
  
  final val Logging = (myClass: Any) ⇒ {
      val (str, clazz) = LogSource(myClass.getClass, system)(LogSource.fromAnyClass)
      LcpLogger(new akka.event.BusLogging(system.eventStream, str, clazz, system.asInstanceOf[ExtendedActorSystem].logFilter))
  }

  private object LcpLogger {
    val gb4gbLogStatement = "Gb4Gb Alert via Email"
    def apply(logAdapter: LoggingAdapter) = new LcpLogger(logAdapter)
  }

  class LcpLogger(val log: LoggingAdapter) {

    import LcpLogger._
    val NoMPS = "no-mps"

    def isErrorEnabled = log.isErrorEnabled

    /**
     * The by-name message is built only when error logging is enabled, so costly strings cost
     * nothing otherwise.
     */
    private def error(cause: Throwable, message: ⇒ String) {
      if (isErrorEnabled) log.error(cause, message)
    }

    def error(mps: ⇒ String, message: ⇒ String, gb4gb: Boolean) {
      // With mps "id", gb4gb true and message "m", this logs "[id] [Gb4Gb Alert via Email] m".
      if (isErrorEnabled) log.error("[" + mps + "] " + { if (gb4gb) ("[" + gb4gbLogStatement + "] ") else "" } + message)
    }

    def error(cause: Throwable, mps: ⇒ String, message: ⇒ String, gb4gb: Boolean) {
      val statement = "[" + mps + "] " + { if (gb4gb) ("[" + gb4gbLogStatement + "] ") else "" } + message
      error(cause, statement)
    }

    def isWarningEnabled = log.isWarningEnabled

    def warning(message: ⇒ String) {
      if (isWarningEnabled) log.warning(message)
    }

    def warning(mps: ⇒ String, message: ⇒ Any): Unit = message match {
      case s: String ⇒ warning("[" + mps + "] " + s)
      case _ ⇒ log.warning(mps, message)
    }

    def isInfoEnabled = log.isInfoEnabled

    def info(message: ⇒ String) {
      if (isInfoEnabled) log.info(message)
    }

    def info(mps: ⇒ String, message: ⇒ String) {
      info("[" + mps + "] " + message)
    }

    def isDebugEnabled = log.isDebugEnabled

    def debug(message: ⇒ String) {
      if (isDebugEnabled) log.debug(message)
    }

    def debug(mps: ⇒ String, message: ⇒ String) {
      debug("[" + mps + "] " + message)
    }

  }

}

class UnhandledLogger extends Actor with ActorLogging {
  override def receive = {
    case msg: UnhandledMessage ⇒ log.error("Unhandled: " + msg.message + " to " + msg.recipient)
  }
}
