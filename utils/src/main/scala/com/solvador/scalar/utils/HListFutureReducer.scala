/*
 * Turns an HList of futures into one future of their values by right-folding a polymorphic
 * function over them.
 */
package com.solvador.scalar.utils

import shapeless.{ ::, HList, HNil, Poly2 }
import shapeless.ops.hlist.RightFolder
import scala.concurrent.{ ExecutionContext, Future }

trait HListFutureReducer {

  /**
   * Compiles only if every element is a Future; Future[Int] :: Future[String] :: HNil gives
   * Future[Int :: String :: HNil].
   */
  protected def hsequence[T <: HList](hlist: T)(implicit executor: ExecutionContext, folder: RightFolder[T, Future[HNil], HListFutureReducer.type]): folder.Out = {
    hlist.foldRight(Future.successful(HNil: HNil))(HListFutureReducer)
  }
}

object HListFutureReducer extends Poly2 {

  // Prepends the value of one future to the HList held by the accumulated future
  implicit def f[A, B <: HList] =
    at[Future[A], Future[B]] { (f, resultFuture) =>
      {
        import scala.concurrent.ExecutionContext.Implicits.global
        // Runs on the global context, not the caller's executor; fails if either future fails.
        for { r <- resultFuture; v <- f } yield (v :: r)
      }
    }

}
