/*
 * Tests the Result and RetryResult values and the start-up sequencing of StartupUtil.materialize.
 * A successful step hands over to the next step's result, and a failed step exits the JVM with
 * status 255; the test sees that exit through a security manager that records it and throws
 * instead.
 */
package com.solvador.scalar.model

import java.security.Permission

import com.solvador.scalar.model.constants.StartupUtil
import org.junit.Assert._
import org.junit.{ Assume, Test }
import scala.concurrent.{ Future, Promise }
import scala.util.Try

class ResultsTest {
  import Fixture.await

  @Test def resultsOfRetriedOperations(): Unit = {
    assertEquals((false, "bad"), (Result.Failure("bad").isSuccess, Result.Failure("bad").getErrorMessage))
    assertEquals((true, ""), (Result.Success.isSuccess, Result.Success.getErrorMessage))
    var seen = List.empty[String]
    // doEffect calls the first function for Success and the second for Failure, each with the
    // carried messages.
    RetryResult.Success(List("retry 1")).doEffect(ok => seen = "ok" :: ok.toList, _ => fail())
    RetryResult.Failure(List("e1", "e2")).doEffect(_ => fail(), ko => seen = seen ++ ("ko" :: ko.toList))
    assertEquals(List("ok", "retry 1", "ko", "e1", "e2"), seen)
  }

  object Startup extends StartupUtil {
    /**
     * Exposes materialize so the test can call it directly.
     */
    def run(f: FutureSequence[_], next: () => FutureSequence[_]) = materialize(f, next)
  }

  @Test def startUpSequencing(): Unit = {
    // After the first future succeeds, the result is the next step's Seq(2).
    assertEquals(Seq(2), await(Startup.run(Future.successful(Seq(1)), () => Future.successful(Seq(2)))))

    // A failed step ends the JVM with status 255
    val exit = Promise[Int]()
    // On a JVM that refuses to install a security manager, the test is skipped rather than failed.
    Assume.assumeTrue(Try(System.setSecurityManager(new SecurityManager {
      override def checkPermission(p: Permission): Unit = ()
      // Recording the status and throwing stops the exit, so the test JVM keeps running.
      override def checkExit(status: Int): Unit = { exit.trySuccess(status); throw new SecurityException("exit") }
    })).isSuccess)
    try {
      // next fails the test if it is called, since a failed step must not go on to it.
      Startup.run(Future.failed(new Exception("step failed")), () => fail().asInstanceOf[Nothing])
      assertEquals(255, await(exit.future))
    } finally System.setSecurityManager(null)
  }
}
