/*
 * Drives a WsKeeper through WebSocket and HTTP clients against data stored beforehand. The
 * companion object builds one store with a linux data set and a split oracle data set, stores a
 * few records and starts the server the first time port is read, so every test instance shares the
 * same server and data. Tests open WsClient connections, read messages in order or skip ahead with
 * nextOf, and check replies, broadcasts to other clients and the stored state afterwards.
 */
package com.brividex.webui

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}

import org.junit.Assert._
import org.junit.Test
import upickle.default._

import com.brividex.TestKit._
import com.brividex.data.{DataSets, DataSetsSplit, TheQueries}
import com.brividex.webui.shared.Common.Domains
import com.brividex.webui.shared.Protocol._

object WsKeeperTest {
  val store = newStore()
  lazy val dataSets = DataSets(Seq(Domains.linux), store)
  lazy val dataSetsSplit = DataSetsSplit(Seq(Domains.oracle), store)
  lazy val oracle = dataSetsSplit.dss(Domains.oracle)
  lazy val linux = dataSets.dss(Domains.linux)
  lazy val wsKeeper = WsKeeper.create(system, dataSets, dataSetsSplit, TheQueries(system, store, oracle, None))

  // data already stored when the clients connect: metric 1 of the oracle domain, and the linux domain
  lazy val port = {
    // Blocks until both data sets are ready before any record is added.
    ready(dataSets.isReady)
    ready(dataSetsSplit.isReady)
    val a = oracle.theObjects.checkObject("a", 1).id
    // Object a gets 1.5 for metric 1 at three timestamps, which later feed the 10000 and 30000
    // aggregates checked in the first test.
    Seq(100000L, 110000L, 130000L).foreach(tmsp => ready(oracle.theDataSplit.addDataSync(1, tmsp, List((a, 1.5)))))
    val b = linux.theObjects.checkObject("b", 1).id
    Seq(600000L, 1200000L).foreach(tmsp => ready(linux.theData.addDataWN((tmsp, List((b, List((1, 2.0))))))))
    serve(wsKeeper)
  }
}

class WsKeeperTest {
  import WsKeeperTest._

  @Test def aClientGetsTheStoredDataOnConnecting(): Unit = {
    // The open names the client "t" and says it already holds linux data up to 600000, so only
    // later linux records should come back.
    val client = new WsClient(port, WSOpen("t", Seq((Domains.linux.id, 600000L))))
    assertEquals(WSConnectionConfirmation("t"), client.next())
    assertEquals(WSVerifyVersion("1.087"), client.next())
    assertEquals(WSQueries(Nil), client.next())
    val direct = client.next().asInstanceOf[WSDirect]
    // the client has linux records up to 600000 already
    assertEquals(List(1200000L), direct.data.toMap.apply(600000L).map(_._1))
    assertEquals(List("b"), direct.objects.map(_._2).filter(_ != "total"))
    val split = client.next().asInstanceOf[WSDirectSplit]
    assertEquals((4, 1), (split.domId, split.metricId))
    val a = oracle.theObjects.get("a").id
    // For one aggregation step, pairs each bucket start with the sum of object a's values in that
    // bucket.
    def sums(aggStep: Long) = split.data.toMap.apply(aggStep).map { case (key, objs) => (key, objs.toMap.apply(a).sum) }
    assertEquals(List((100000L, 1.5), (110000L, 1.5), (130000L, 1.5)), sums(10000))
    // the bucket of 30000 that is still being filled is sent from memory
    assertEquals(List((90000L, 3.0), (120000L, 1.5)), sums(30000))
    assertEquals(WSReady("t"), client.next())
  }

  @Test def historyOfOneMetric(): Unit = {
    val client = new WsClient(port, WSOpen())
    // Both ends of each range are inclusive: (100000, 110000) returns both timestamps and (130000,
    // 130000) returns one; 7 and 1 come back as the result's id and scale.
    client.send(WSHistRequestSplit(4, 1, 7, 1, List((100000L, 110000L), (130000L, 130000L))))
    val results = client.nextOf[WSHistResultsSplit]()
    assertEquals((4, 1, 7, 1), (results.domId, results.metricId, results.id, results.scale))
    assertEquals(List(100000L, 110000L, 130000L), results.data.map(_._1))
    // The 1200000 linux record lies past the range end, so only 600000 returns.
    client.send(WSHistRequest(3, 1, 1, List((0L, 600000L))))
    assertEquals(List(600000L), client.nextOf[WSHistResults]().data.map(_._1))
    // a metric that isn't stored is an error, and not registered by asking
    client.send(WSHistRequestSplit(4, 99, 7, 1, List((0L, 1L))))
    client.nextOf[WSTextMessage]()
    assertEquals(List(1), oracle.theDataSplit.metricsStore.list)
  }

  @Test def aColourChangeReachesTheOtherClients(): Unit = {
    val (one, other) = (new WsClient(port, WSOpen("one", Nil)), new WsClient(port, WSOpen("other", Nil)))
    other.nextOf[WSReady]()
    val a = oracle.theObjects.get("a").id
    val change = WSUpdateColor("one", List(DataObject(4, Some(1), a, "#123456")))
    one.send(change)
    assertEquals(change, other.nextOf[WSUpdateColor]())
    assertEquals("#123456", oracle.theObjects.get(a).color)
    // No object with id 999 is stored, so the sender gets a text error.
    one.send(WSUpdateColor("one", List(DataObject(4, Some(1), 999, "#123456"))))
    assertTrue(one.nextOf[WSTextMessage]().message.contains("unexisted object"))
  }

  @Test def aBadFrameIsAnsweredAndTheConnectionStays(): Unit = {
    val client = new WsClient(port, WSOpen())
    client.nextOf[WSReady]()
    client.sendText("garbage")
    client.nextOf[WSTextMessage]()
    // The broadcast reaches the connected client, and its later keep-alive is answered with 42,
    // the number given to that broadcast, not the client's own 1.
    wsKeeper.broadcast(42, WSData(3, Nil, Nil))
    assertEquals(WSData(3, Nil, Nil), client.next())
    client.send(WSKeepAlive(1))
    assertEquals(WSKeepAlive(42), client.next())
  }

  @Test def thePageLoadsTheClient(): Unit = {
    def get(path: String) = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:$port$path")).build(),
      HttpResponse.BodyHandlers.ofString()).body
    assertTrue(get("/").contains("""<div id="main"></div><script type="text/javascript" src="opt.js">"""))
    assertTrue(get("/opt.js").contains("var Frontend"))
    assertTrue(get("/launcher.js").contains("Frontend.start(document.getElementById(\"main\"))"))
  }

  @Test def anAjaxMessageIsEchoed(): Unit = {
    val post = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:$port/ajax/messages"))
      .POST(HttpRequest.BodyPublishers.ofString(write[AjaxMessage](AjaxTextMessage("hi")))).build()
    assertEquals(AjaxTextMessage("Successfully got ajax: AjaxTextMessage(hi)"),
      read[AjaxMessage](HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.ofString()).body))
  }
}
