/*
 * Runs a RestReaderJob against a local fake ResourceManager REST API and checks what it stores and
 * broadcasts for the yarn domain. Each test instance gets its own store and data sets, and
 * resourceManager starts an HttpServer that answers cluster info with the given HA state and lists
 * the apps fixture filtered by the requested states and finishing time. One test reads the WSData
 * broadcast to a connected client and the stored aggregates; the other checks that a non-active
 * manager raises the job's error count while nothing is stored.
 */
package com.brividex.yarnchecker

import java.net.InetSocketAddress

import com.sun.net.httpserver.HttpServer
import org.junit.Assert._
import org.junit.Test
import upickle.default._

import com.brividex.TestKit._
import com.brividex.data.{DataSets, DataSetsSplit, TheQueries}
import com.brividex.webui.WsKeeper
import com.brividex.webui.shared.Common.Domains
import com.brividex.webui.shared.Protocol._

class RestReaderJobTest {
  val store = newStore()
  val dataSets = DataSets(Seq(Domains.yarn), store)
  val ds = dataSets.dss(Domains.yarn)
  val oracle = DataSetsSplit(Seq(Domains.oracle), store)
  val wsKeeper = WsKeeper.create(system, dataSets, oracle, TheQueries(system, store, oracle.dss(Domains.oracle), None))
  ready(dataSets.isReady)

  val now = System.currentTimeMillis
  // queue, state, vCores, MB, finishedTime
  val apps = Seq(("root.etl.daily", "RUNNING", 2, 1024, 0L), ("root.etl.hourly", "RUNNING", 3, 2048, 0L),
    ("root.etl.daily", "FAILED", 0, 0, now - 60000), ("root.etl.daily", "KILLED", 0, 0, now - 3600000))

  /** A ResourceManager's REST API: cluster info, and the applications of the asked states. */
  def resourceManager(haState: String): String = {
    // Port 0 lets the system choose a free port, which is read back into the returned base URL.
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    def answer(path: String)(body: Map[String, String] => String) = server.createContext(path, exchange => {
      val params = Option(exchange.getRequestURI.getQuery).toList.flatMap(_.split('&')).map(_.split('=')).map(p => (p(0), p(1))).toMap
      val bytes = body(params).getBytes("UTF-8")
      exchange.sendResponseHeaders(200, bytes.length)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    })
    answer("/ws/v1/cluster/info")(_ => s"""{"clusterInfo":{"id":1,"startedOn":1,"state":"STARTED","haState":"$haState"}}""")
    answer("/ws/v1/cluster/apps") { params =>
      val states = params("states").split(",").map(_.trim).toSet
      val begin = params.get("finishedTimeBegin").fold(0L)(_.toLong)
      // Each app's id comes from its index in apps; apps finished before finishedTimeBegin are
      // dropped, and running ones carry finished time 0.
      val chosen = for (((queue, state, vCores, mb, finished), i) <- apps.zipWithIndex if states(state) && finished >= begin) yield
        s"""{"id":"app$i","user":"u","name":"n","queue":"$queue","state":"$state","progress":50.0,"applicationType":"SPARK",
           |"elapsedTime":1000,"allocatedMB":$mb,"allocatedVCores":$vCores,"runningContainers":1,"finishedTime":$finished}""".stripMargin
      s"""{"apps":{"app":[${chosen.mkString(",")}]}}"""
    }
    server.start()
    s"http://127.0.0.1:${server.getAddress.getPort}"
  }

  @Test def oneRecordAStepFromTheActiveResourceManager(): Unit = {
    val client = new WsClient(serve(wsKeeper), WSOpen())
    client.nextOf[WSReady]()
    val job = new RestReaderJob(system, YarnRestReader(YarnRestReaderConfig(List(resourceManager("ACTIVE")))), wsKeeper, ds)
    val data = client.nextOf[WSData]()
    job.job.cancel()
    // root.etl sums its two running apps: 2 + 3 = 5.0 and 1024 + 2048 = 3072.0; the KILLED app,
    // finished an hour before now, yields no object.
    val expected = Map(
      "root.etl" -> List(2 -> 5.0, 3 -> 3072.0),
      "root.etl.daily" -> List(4 -> 2.0, 5 -> 1024.0),
      "root.etl.hourly" -> List(4 -> 3.0, 5 -> 2048.0),
      "RUNNING" -> List(1 -> 2.0), "FAILED" -> List(1 -> 1.0),
      "root.etl RUNNING" -> List(6 -> 2.0), "root.etl FAILED" -> List(6 -> 1.0),
      "root.etl.daily RUNNING" -> List(7 -> 1.0), "root.etl.hourly RUNNING" -> List(7 -> 1.0), "root.etl.daily FAILED" -> List(7 -> 1.0))
    // The job is expected to send exactly one timestamp, aligned to the yarn step.
    val List((tmsp, objs)) = data.data
    assertEquals(Domains.yarn.id, data.domid)
    assertEquals(0L, tmsp % Domains.yarn.step)
    assertEquals(expected, objs.map { case (id, metrics) => (ds.theObjects.get(id).name, metrics.sortBy(_._1)) }.toMap)
    assertEquals(objs.map(_._1).sorted, data.objects.map(_._1).sorted)
    // getRange gives comma-separated JSON entries, so the brackets turn them into a list.
    val stored = read[List[(Long, InputRawAgg)]]("[" + ds.theData.aggregates(1).getRange(None, None) + "]")
    assertEquals(List(tmsp), stored.map(_._1))
    // Object 0 is left out, and each metric's stored values are summed before comparing.
    assertEquals(expected, stored.head._2.filter(_._1 != 0).map { case (id, metrics) => (ds.theObjects.get(id).name, metrics.map(m => (m._1, m._2.sum)).sortBy(_._1)) }.toMap)
  }

  @Test def aResourceManagerThatIsNotActiveIsAnError(): Unit = {
    val job = new RestReaderJob(system, YarnRestReader(YarnRestReaderConfig(List(resourceManager("STANDBY")))), wsKeeper, ds)
    eventually("an error")(job.errCnt > 0)
    job.job.cancel()
    assertEquals("", ds.theData.aggregates(1).getRange(None, None))
  }
}
