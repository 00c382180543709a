/*
 * Connects WebSocket clients to the data sets and saved queries through one actor, so the client
 * map and the last broadcast timestamp are touched only from its message loop. wsFlow gives each
 * connection an id, turns its incoming frames into Received messages, and, when the outgoing
 * Source.actorRef is materialised, sends Join with that source's ActorRef; the actor then sends
 * that client the opening snapshot. Requests read history from the aggregates or change queries
 * and colours, and whatever all clients must see goes out as a Broadcast. broadcast is the entry
 * for new data and records its timestamp for keep-alive answers.
 */
package com.brividex.webui

import java.util.concurrent.atomic.AtomicLong

import scala.util.{Failure, Success, Try}

import akka.actor.{Actor, ActorRef, ActorSystem, Props, Terminated}
import akka.http.scaladsl.model.ws.{Message, TextMessage}
import akka.stream.OverflowStrategy
import akka.stream.scaladsl.{Flow, Sink, Source}
import upickle.default._

import com.brividex.data.{DataSet, DataSets, DataSetSplit, DataSetsSplit, TheObjects, TheQueries}
import com.brividex.webui.shared.Common
import com.brividex.webui.shared.Protocol._

object WsKeeper {
  def create(system: ActorSystem, dataSets: DataSets, dataSetsSplit: DataSetsSplit, theQueries: TheQueries): WsKeeper =
    new WsKeeper(system, dataSets, dataSetsSplit, theQueries)

  // keeper actor API
  private case class Join(id: Long, open: WSOpen, client: ActorRef)
  private case class Leave(id: Long)
  private case class Received(id: Long, text: String)
  private case class Broadcast(optTmsp: Option[Long], msg: WSMessage)
}

/**
 * The hub between the browser clients and the data: one actor keeps the connected clients, and each
 * connection has its own outgoing Source.actorRef.
 */
class WsKeeper(system: ActorSystem, dataSets: DataSets, dataSetsSplit: DataSetsSplit, theQueries: TheQueries) {
  import WsKeeper._

  /**
   * Gives each connection its id, starting at 1.
   */
  private val connections = new AtomicLong()

  private val keeper: ActorRef = system.actorOf(Props(new Actor {
    val clients = collection.mutable.Map[Long, ActorRef]()
    // Set only by broadcast and answered to every keep-alive; 0 until the first broadcast.
    var lastTmsp = 0L

    def receive = {
      // The client is watched so that its end removes it even without a Leave; the opening
      // messages go to this client only, in order, and a failure while building them is told to it
      // through answer.
      case Join(id, open, client) =>
        clients += (id -> client)
        context.watch(client)
        println(s"WS client ${open.name} connected, ${clients.size} connected")
        answer(client, opening(open).foreach(client ! _))
      // Sent by the incoming sink when the client's frames end.
      case Leave(id) =>
        clients -= id
      case Terminated(client) =>
        clients.retain((_, c) => c != client)
      case Received(id, text) =>
        // A frame from a connection that has left is dropped; read runs inside answer, so a frame
        // that isn't a WSMessage comes back to its client as an error text.
        for (client <- clients.get(id)) answer(client, handle(client, read[WSMessage](text)))
      case Broadcast(optTmsp, msg) =>
        // toAll passes None, so only broadcast moves lastTmsp.
        optTmsp.foreach(lastTmsp = _)
        clients.values.foreach(_ ! msg)
    }

    // a failed request is printed and told to its client; the connection stays open
    def answer(client: ActorRef, body: => Unit): Unit = Try(body) match {
      case Success(_) =>
      case Failure(ex) =>
        println(s"WS request failed with $ex")
        client ! WSTextMessage(ex.toString)
    }

    // Each history interval is read from the scale's aggregate with both ends inclusive and the
    // results are concatenated in request order. Query changes get toAll and queryLoaded as
    // callbacks, so their replies reach every client, not just the sender; other message types are
    // ignored.
    def handle(client: ActorRef, msg: WSMessage): Unit = msg match {
      case WSHistRequest(domid, id, scale, intervals) =>
        val agg = dataSet(domid).theData.aggregates(scale)
        client ! WSHistResults(domid, id, scale, intervals.flatMap { case (from, to) => records(agg.getRange(Some(from), Some(to))) })
      case WSHistRequestSplit(domId, metricId, id, scale, intervals) =>
        val agg = dataSetSplit(domId, metricId).theDataSplit.aggregates(scale)
        client ! WSHistResultsSplit(domId, metricId, id, scale, intervals.flatMap { case (from, to) => splitRecords(agg.getRange(metricId, Some(from), Some(to))) })
      case WSQuery(txid, query, clear) =>
        theQueries.insertOrUpdate(Some(txid), query, clear, toAll, queryLoaded)
      case WSQueryRefresh(query, clear) =>
        theQueries.insertOrUpdate(None, query, clear, toAll, queryLoaded)
      case WSRemoveQuery(txid, id) =>
        theQueries.remove(id, toAll(WSRemoveQuery(txid, id)))
      case WSUpdateColor(name, objs) =>
        // Each colour goes to the objects of its domain, whether plain or split, and the message
        // is then echoed to all clients, sender included.
        for (obj <- objs) {
          val theObjects = objectsOf(obj.domainId)
          theObjects.tryUpdate(theObjects.get(obj.objectId).copy(color = obj.color))
        }
        toAll(msg)
      case WSKeepAlive(_) =>
        client ! WSKeepAlive(lastTmsp)
      case _ =>
    }
  }))

  /**
   * Up to 1000 messages wait for a slow client, after which the oldest are dropped. The Join is
   * sent only when the stream materialises, and when the incoming side completes the sink sends
   * Leave(id).
   */
  def wsFlow(open: WSOpen): Flow[String, Message, Any] = {
    val id = connections.incrementAndGet()
    val in = Flow[String].map(Received(id, _)).to(Sink.actorRef[Received](keeper, Leave(id)))
    val out = Source.actorRef[WSMessage](1000, OverflowStrategy.dropHead)
      .mapMaterializedValue(client => keeper ! Join(id, open, client))
      .map(msg => TextMessage.Strict(write(msg)))
    Flow.fromSinkAndSource(in, out)
  }

  def broadcast(tmsp: Long, msg: WSMessage): Unit = keeper ! Broadcast(Some(tmsp), msg)

  private def toAll(msg: WSMessage): Unit = keeper ! Broadcast(None, msg)

  /**
   * Sends every client the oracle split domain's whole window for the query whose id is the metric
   * id, with no since bound.
   */
  private def queryLoaded(id: Int): Unit = toAll(directSplit(dataSetsSplit.dss(Common.Domains.oracle), id, None))

  private def dataSet(domId: Int): DataSet =
    dataSets.dss.values.find(_.dom.id == domId).getOrElse(sys.error(s"Unknown domain $domId"))

  private def dataSetSplit(domId: Int, metricId: Int): DataSetSplit = {
    val ds = dataSetsSplit.dss.values.find(_.dom.id == domId).getOrElse(sys.error(s"Unknown domain $domId"))
    // asking an aggregate for a metric it doesn't hold would register that metric
    if (!ds.theDataSplit.metricsStore.list.contains(metricId)) sys.error(s"Unknown metric $metricId of domain $domId")
    ds
  }

  /**
   * Plain data sets are searched first, so a domain id present in both kinds resolves to the plain
   * one.
   */
  private def objectsOf(domId: Int): TheObjects =
    dataSets.dss.values.find(_.dom.id == domId).map(_.theObjects)
      .orElse(dataSetsSplit.dss.values.find(_.dom.id == domId).map(_.theObjects))
      .getOrElse(sys.error(s"Unknown domain $domId"))

  /**
   * The range text is read as one JSON list once bracketed; an empty range gives "[]" and so Nil.
   */
  private def records(range: String) = read[List[(Long, InputRawAgg)]]("[" + range + "]")

  private def splitRecords(range: String) = read[List[(Long, List[(Int, DataValue)])]]("[" + range + "]")

  private def objects(theObjects: TheObjects): InputObjects = theObjects.getAllObjects().map(_.asProtocol).toList

  /**
   * The window of datasize buckets that ends with the current bucket, oldest first and newer than
   * since; the current bucket is added when it isn't stored yet.
   */
  private def window[T](aggStep: Long, datasize: Int, since: Option[Long], currentKey: Long, current: List[T],
                        range: (Option[Long], Option[Long]) => List[(Long, List[T])]): List[(Long, List[T])] =
    // Long.MinValue means there is no current bucket, and nothing is sent. With aggStep 10000,
    // datasize 3 and currentKey 125000, to is 120000 and from 100000; since Some(105000) raises
    // from to 105001, so buckets 110000 and 120000 are read. The current bucket is appended only
    // when it holds something, lies in the window and isn't stored yet.
    if (currentKey == Long.MinValue) Nil
    else {
      val to = currentKey / aggStep * aggStep
      val from = since.foldLeft(to - (datasize - 1) * aggStep)((first, tmsp) => first max (tmsp + 1))
      val stored = range(Some(from), Some(to))
      if (current.isEmpty || to < from || stored.exists(_._1 == to)) stored else stored :+ ((to, current))
    }

  private def direct(ds: DataSet, since: Option[Long]) =
    // One window per aggregate in ascending scale order, each paired with its step in
    // milliseconds, scale times the domain step, then all the domain's objects.
    WSDirect(ds.dom.id, ds.theData.aggregates.toList.sortBy(_._1).map { case (scale, agg) =>
      val (currentKey, current) = agg.getCurrent
      val aggStep = scale * ds.dom.step
      (aggStep, window(aggStep, ds.dom.datasize, since, currentKey, current, (from, to) => records(agg.getRange(from, to))))
    }, objects(ds.theObjects))

  private def directSplit(ds: DataSetSplit, metricId: Int, since: Option[Long]) =
    WSDirectSplit(ds.dom.id, metricId, ds.theDataSplit.aggregates.toList.sortBy(_._1).map { case (scale, agg) =>
      val current = agg.getCurrent(metricId)
      val aggStep = scale * ds.dom.step
      (aggStep, window(aggStep, ds.dom.datasize, since, current.key, current.objects.toList, (from, to) => splitRecords(agg.getRange(metricId, from, to))))
    }, objects(ds.theObjects))

  /**
   * Confirmation, version and saved queries come first, then each plain domain, then each metric
   * of each split domain, and WSReady last, which tests wait for as the end of the snapshot. A
   * domain listed in open.hist sends only buckets after the time given for it.
   */
  private def opening(open: WSOpen): Seq[WSMessage] = {
    val since = open.hist.toMap.get _
    Seq(WSConnectionConfirmation(open.name), WSVerifyVersion(Common.UIversion), WSQueries(theQueries.list())) ++
      dataSets.dss.values.map(ds => direct(ds, since(ds.dom.id))) ++
      (for (ds <- dataSetsSplit.dss.values; metricId <- ds.theDataSplit.metricsStore.list) yield directSplit(ds, metricId, since(ds.dom.id))) :+
      WSReady(open.name)
  }
}
