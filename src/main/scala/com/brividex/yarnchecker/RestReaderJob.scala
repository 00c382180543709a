/*
 * Polls YARN applications through the reader once per step, adds up their vCores, memory and
 * states by pool, queue and state name, stores the result as one record in the data set and
 * broadcasts it to web-socket clients. A scheduled tick computes a step-aligned timestamp, fetches
 * the applications and hands them to store. The three timestamp fields are shared by the tick and
 * the future callbacks, and any failure is counted and printed.
 */
package com.brividex.yarnchecker

import akka.actor.ActorSystem
import akka.util.Timeout
import com.brividex.data.DataSet
import com.brividex.webui.WsKeeper
import com.brividex.webui.shared.Common.{Domains, Metrics}
import com.brividex.webui.shared.Protocol.WSData
import com.brividex.yarnchecker.restapiclasses.YarnApp

import scala.concurrent.Future
import scala.concurrent.duration._
import scala.util.{Failure, Success}

class RestReaderJob(system: ActorSystem, yarnRestReader: YarnRestReader, wsKeeper : WsKeeper, ds : DataSet) {

  val step = ds.theData.step
  /**
   * The ask timeout equals one step in milliseconds; a step of 5000 gives 5 seconds.
   */
  implicit val timeout = Timeout(step millis)
  /**
   * Counts failed ticks; it is only printed, never reset.
   */
  var errCnt = 0L

  import system.dispatcher

  var schedulerPrevTime = 0L
  var schedulerPrevTmsp = 0L
  /**
   * Holds the timestamp of the last response passed to store, so a late response for an already
   * handled step is dropped rather than stored twice.
   */
  var responsePrevTmsp = 0L

  // every step: one record of the yarn domain's metrics from the running and recently ended applications
  val job = system.scheduler.schedule(0 millis, step millis) {
    schedulerPrevTime = System.currentTimeMillis
    // Rounds down to a step boundary: with step 5000, time 12345 gives 10000.
    val tmsp = schedulerPrevTime / step * step
    // a tick that falls in the same step as the previous one is skipped
    if (tmsp > schedulerPrevTmsp) {
      schedulerPrevTmsp = tmsp
      yarnRestReader.getYarnAll.flatMap(apps => if (tmsp > responsePrevTmsp) {
        responsePrevTmsp = tmsp
        store(tmsp, apps)
      } else Future.successful(())).onComplete {
        case Success(_) =>
        case Failure(ex) =>
          errCnt += 1
          println(s"RestReaderJob failed with $ex, errCnt=$errCnt")
      }
    }
  }

  def store(tmsp: Long, apps: List[YarnApp]): Future[Unit] = {
    // Keeps the first two dot-separated parts, so "root.a.b" becomes "root.a", and a one-part
    // queue stays as it is.
    def pool(queue: String) = queue.split('.').take(2).mkString(".")
    def sum(values: List[(String, BigInt)]) = values.groupBy(_._1).mapValues(_.map(_._2).sum.toDouble).toList
    def count(names: List[String]) = names.groupBy(identity).mapValues(_.size.toDouble).toList
    val values = List(
      Metrics.queueAllocatedVCores -> sum(apps.map(app => (pool(app.queue), app.allocatedVCores))),
      Metrics.queueAllocatedMB -> sum(apps.map(app => (pool(app.queue), app.allocatedMB))),
      Metrics.queueAllAllocatedVCores -> sum(apps.map(app => (app.queue, app.allocatedVCores))),
      Metrics.queueAllAllocatedMB -> sum(apps.map(app => (app.queue, app.allocatedMB))),
      Metrics.statesCount -> count(apps.map(_.state)),
      Metrics.queueStates -> count(apps.map(app => s"${pool(app.queue)} ${app.state}")),
      Metrics.queueAllStates -> count(apps.map(app => s"${app.queue} ${app.state}")))
    // Groups all values by name, so a name that occurs in several metrics gets one object holding
    // its list of (metric id, value) pairs.
    val byName = (for ((metric, named) <- values; (name, value) <- named) yield (name, (metric.id, value))).groupBy(_._1)
    val objs = byName.keys.toList.map(name => ds.theObjects.checkObject(name, tmsp))
    val record = (tmsp, objs.map(obj => (obj.id, byName(obj.name).map(_._2))))
    ds.theData.addDataWN(record).map { errs =>
      // Rethrows the first error, which fails the future, skips the broadcast and raises errCnt.
      errs.foreach(throw _)
      wsKeeper.broadcast(tmsp, WSData(Domains.yarn.id, List(record), objs.map(_.asProtocol)))
    }
  }

}
