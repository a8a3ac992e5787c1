package com.solvador.scalar.model

/**
 * Outcome of a retried operation.
 */
object RetryResult {
  type ISeq[A] = scala.collection.immutable.Seq[A]

  // Runs the callback matching the outcome.
  final implicit class Effect[A](val retryResult: RetryResult[A]) extends AnyVal {
    def doEffect(onSuccess: ISeq[A] => Unit, onFailure: ISeq[A] => Unit): Unit = {
      // The trait is sealed, so this match covers both cases and exactly one callback runs.
      retryResult match {
        case Success(ex) => onSuccess(ex)
        case Failure(ex) => onFailure(ex)
      }
    }
  }

  /**
   * A [[RetryResult]] is either:
   * 1. a success, with the failures seen before it
   * 2. a failure, with its failure messages
   */
  sealed trait RetryResult[A]

  /**
   * A success can still hold earlier failure messages.
   */
  case class Success[A](intermediateFailures: ISeq[A]) extends RetryResult[A]

  case class Failure[A](failureMessages: ISeq[A]) extends RetryResult[A]
}
