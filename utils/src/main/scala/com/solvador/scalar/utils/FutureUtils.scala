package com.solvador.scalar.utils

import akka.actor.ActorSystem
import akka.pattern.after

import scala.concurrent.{Future, _}
import scala.concurrent.duration.FiniteDuration

object FutureUtils {

  class FutureTimeOutException(message: String) extends Exception(message)

  /**
   * Generic utility to retrieve future (either failing with Timeout Exception or the future result)
   *
   * @return the future result or a failing future (with Timeout message)
   */
  def onCompleteAny[T](f: Future[T],
                       timeOut: FiniteDuration)(implicit ec: ExecutionContext, system: ActorSystem): Future[T] = {
    val timeoutFuture =
      after(timeOut, system.scheduler) {
        Future.failed(new FutureTimeOutException("Timeout"))
      }
    // The first future to finish wins. On timeout f is not cancelled and keeps running, and the
    // timer still fires after f completes.
    Future.firstCompletedOf(List(f, timeoutFuture))
  }

  def onCompleteAny[T](b: => T,
                       timeOut: FiniteDuration)(implicit ec: ExecutionContext, system: ActorSystem): Future[T] = {
    // The by-name b starts on ec when this Future is created, so the timeout clock starts only
    // once b is already scheduled.
    val f = Future(b)
    onCompleteAny(f, timeOut)(ec, system)
  }
}
