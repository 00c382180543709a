/*
 * Turns a future's outcome into a Try, so a failed future completes holding a Failure.
 */
package com.brividex

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

package object tools{
  def futureToFutureTry[T](f: Future[T])(implicit executor: ExecutionContext): Future[Try[T]] =
    f.map(Success(_)).recover{ case x=> Failure(x)}

}
