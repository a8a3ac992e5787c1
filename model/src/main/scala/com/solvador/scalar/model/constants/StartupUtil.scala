package com.solvador.scalar.model.constants
import com.solvador.scalar.model._
import scala.concurrent.Future
import scala.util.Success
import scala.util.Failure

trait StartupUtil {
  protected type FutureSequence[T] = Future[Seq[T]]

  import scala.concurrent.ExecutionContext.Implicits.global

  /**
   * Exit status 255 marks a failed startup step.
   */
  protected def logErrorAndExit(e: Throwable) {
    println(e.getMessage)
    printAndLog(e.getMessage)
    System.exit(255)
  }

  // Wait for future to complete before going to another future, whose result is returned...
  protected def materialize(f: FutureSequence[_], success: () => FutureSequence[_]): FutureSequence[_] = {
    f transformWith {
      case Success(x) => success()
      case Failure(ex) => logErrorAndExit(ex); f
    }
  }

}
