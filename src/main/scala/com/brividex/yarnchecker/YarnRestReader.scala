/*
 * Finds a usable YARN ResourceManager among the configured hosts and returns its current
 * applications. getYarnAll runs getRMHost, which probes every host's cluster info at once, then
 * passes the chosen host to getYarnApps. getYarnApps makes two app queries and joins their
 * results. If no host qualifies, the returned future fails.
 */
package com.brividex.yarnchecker

import scala.util.Success

import com.brividex.yarnchecker.restapiclasses._
import com.typesafe.scalalogging.LazyLogging

import org.json4s._
import dispatch._, Defaults._

import com.brividex.tools._

trait YarnRestReaderConfig {
  def hosts: List[String]
  // look-back window for finished applications, in milliseconds
  def interval: Long = 5 * 60 * 1000
}

object YarnRestReaderConfig {
  def apply(hs: List[String]): YarnRestReaderConfig =
    new YarnRestReaderConfig {
      def hosts: List[String] = hs
    }
}

object YarnRestReader extends LazyLogging {
  def apply(conf:YarnRestReaderConfig) = new YarnRestReader(conf)
}
class YarnRestReader(conf: YarnRestReaderConfig) extends LazyLogging {
  /**
   * The extract calls below need these implicit formats to map JSON onto String and YarnApp.
   */
  implicit private val formats = DefaultFormats

  // picks the first configured ResourceManager that is started and active
  private def getRMHost: Future[Some[String]] =
    // Future.sequence keeps the order of conf.hosts, so find returns the earliest configured host
    // that qualifies.
    Future.sequence(
      conf.hosts.map(host => {
        val svc = url(s"$host/ws/v1/cluster/info")
        val response = Http(svc OK dispatch.as.json4s.Json)
        response.map(json => (
          json,
          json \ "clusterInfo" \ "state",
          json \ "clusterInfo" \ "haState")
        ).map { case (json, state, haState) =>
          (host, state.extract[String], haState.extract[String])
        }
      }).map(futureToFutureTry)
    ).map(_.find {
      // A host whose request or JSON extraction failed shows up as a non-Success entry and is
      // skipped.
      case Success((host, state, haState)) =>
        state == "STARTED" && haState == "ACTIVE"
      case _ => false
    }).map {
      case Some(Success((host, state, haState))) => Some(host)
      // sys.error throws inside map, so the future fails with a RuntimeException.
      case _ => sys.error("Good RM host not found")
    }

  // running applications plus those that failed or were killed within the interval
  private def getYarnApps(optionHost: Option[String]): Future[List[YarnApp]] = {
    optionHost match {
      case Some(host) =>
        val requestUrl = url(s"$host/ws/v1/cluster/apps")

        val svcGood = requestUrl <<? Map("states" -> "NEW, NEW_SAVING, SUBMITTED, ACCEPTED, RUNNING")
        val responseGood = Http(svcGood OK dispatch.as.json4s.Json)

        // For example, at now = 1000000000 this gives 999700000 with the default interval.
        val finishedTimeBegin = System.currentTimeMillis() - conf.interval
        val svcBad = requestUrl <<? Map(
            "states" -> "FAILED, KILLED",
            "finishedTimeBegin" -> finishedTimeBegin.toString)
        // Both requests start before flatMap runs, so they are in flight at the same time.
        val responseBad = Http(svcBad OK dispatch.as.json4s.Json)

        responseGood.flatMap(jsonGood => {
          responseBad.map(jsonBad =>
            (jsonBad, jsonGood \ "apps" \ "app", jsonBad \ "apps" \ "app")
          ).map { case (json, appGood, appBad) =>
            // Active and pending apps come first, followed by the failed or killed ones.
            appGood.extract[List[YarnApp]] ++ appBad.extract[List[YarnApp]]
          }
        })
      case None => Future.successful(Nil)
    }
  }

  def getYarnAll: Future[List[YarnApp]] =
    for { host <- getRMHost
          apps <- getYarnApps(host) }
    yield apps

}
