package com.brividex.data

import scala.concurrent.Await
import scala.concurrent.duration._

import akka.actor.ActorSystem
import akka.util.Timeout
import upickle.default._

import com.brividex.webui.shared.Protocol.DataValue

/**
 * Brings a domain's stored history into the current record layout: every base record is read, the
 * domain's data cleared and the records added again in time order, so base keys are rounded to the
 * step and totals and aggregates are rebuilt.
 */
object Migrate {
  def run(system: ActorSystem, theData: TheData, theObjects: TheObjects): Unit = {
    import system.dispatcher
    implicit val timeout = Timeout(200.seconds)
    val stored = read[List[(Long, List[(Int, List[(Int, DataValue)])])]]("[" + theData.aggregates(1).getRange(None, None) + "]")
    theData.clear()
    var dropped = 0
    for ((key, objs) <- stored.sortBy(_._1)) {
      // object 0 is the total, rebuilt by addTotal
      val known = objs.filter(_._1 != 0).filter { case (obj, _) =>
        val found = theObjects.so.get(obj).nonEmpty
        if (!found) dropped += 1
        found
      }
      val errs = Await.result(theData.addDataWN((key, known.map { case (obj, metrics) => (obj, metrics.map(m => (m._1, m._2.sum))) })), timeout.duration)
      errs.foreach(throw _)
    }
    println(s"Migrate moved ${stored.size} records, dropped $dropped objects")
  }
}
