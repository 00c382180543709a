/*
 * Runs saved SQL queries end to end: an in-memory H2 database in Oracle mode holds five rows,
 * TheQueries runs queries on it for the oracle split domain, and WebSocket clients talk to a
 * served WsKeeper. The companion's lazy port fills the table and starts the server once, on first
 * use, so all tests share one store, database and server. Each test reads only the messages it
 * waits for with nextOf and skips the rest.
 */
package com.brividex.data

import java.sql.{DriverManager, Timestamp}

import org.junit.Assert._
import org.junit.Test

import com.brividex.TestKit._
import com.brividex.oracle.Simple
import com.brividex.webui.WsKeeper
import com.brividex.webui.shared.Common.{Domains, Query, QueryStatus, TXID, lineChart}
import com.brividex.webui.shared.Protocol._

object TheQueriesTest {
  val store = newStore()
  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database while no connection is open, so later
   * connections still see the rows.
   */
  val url = "jdbc:h2:mem:queries;MODE=Oracle;DB_CLOSE_DELAY=-1"
  lazy val db = DriverManager.getConnection(url, "sa", "")
  lazy val dataSetsSplit = DataSetsSplit(Seq(Domains.oracle), store)
  lazy val ds = dataSetsSplit.dss(Domains.oracle)
  lazy val theQueries = TheQueries(system, store, ds, Some(new Simple.DataSource(url, "sa", "")))
  /**
   * The domain must be ready before the table is filled and the server bound; the rows lie at 100,
   * 110 and 130 s after the epoch.
   */
  lazy val port = {
    ready(dataSetsSplit.isReady)
    db.createStatement.execute("create table rows(tmsp timestamp, name varchar2(10), val number)")
    for ((tmsp, name, value) <- Seq((100000L, "a", 1), (100000L, "b", 2), (110000L, "a", 3), (130000L, "b", 4), (130000L, "a", 5))) {
      val insert = db.prepareStatement("insert into rows values (?, ?, ?)")
      insert.setTimestamp(1, new Timestamp(tmsp))
      insert.setString(2, name)
      insert.setInt(3, value)
      insert.execute()
    }
    // No plain data sets, so the opening snapshot holds only the split domain's metrics.
    serve(WsKeeper.create(system, DataSets(Nil, store), dataSetsSplit, theQueries))
  }

  def query(text: String) = Query(0, "m", text, lineChart, 60)
}

class TheQueriesTest {
  import TheQueriesTest._

  // per bucket, object name -> sum
  def sums(msg: WSDirectSplit, aggStep: Long) = msg.data.toMap.apply(aggStep).map { case (key, objs) =>
    (key, objs.filter(_._1 != 0).map { case (id, value) => (ds.theObjects.get(id).name, value.sum) }.toMap)
  }

  /**
   * other waits for WSReady before user sends, so it has joined and gets the broadcast. The status
   * count of 5 matches the five rows. In 30 s buckets, 100 and 110 s fall in 90000, a summing 1 +
   * 3 to 4, and 130 s in 120000.
   */
  @Test def aQueryIsSavedLoadedAndSentToEveryClient(): Unit = {
    val (user, other) = (new WsClient(port, WSOpen("user", Nil)), new WsClient(port, WSOpen("other", Nil)))
    other.nextOf[WSReady]()
    user.send(WSQuery(TXID("user", 1, 1), query("select tmsp, name, val from rows where tmsp < timestamp '2100-01-01 00:00:00' order by tmsp"), clear = false))
    val id = other.nextOf[WSQuery](_.txid.uniqName == "user").query.id
    assertTrue(theQueries.list().exists(_._1.id == id))
    assertEquals(QueryStatus(id, 5, loaded = true, None), other.nextOf[WSQueryStatus](msg => msg.id == id && msg.qs.loaded).qs)
    val data = other.nextOf[WSDirectSplit](_.metricId == id)
    assertEquals(List(100000L -> Map("a" -> 1.0, "b" -> 2.0), 110000L -> Map("a" -> 3.0), 130000L -> Map("a" -> 5.0, "b" -> 4.0)), sums(data, 10000))
    assertEquals(List(90000L -> Map("a" -> 4.0, "b" -> 2.0), 120000L -> Map("a" -> 5.0, "b" -> 4.0)), sums(data, 30000))
    // the objects carry the rows' time
    assertEquals(List(100000L, 100000L), List("a", "b").map(ds.theObjects.get(_).tmsp))
  }

  /**
   * The refresh with clear keeps only rows before 120 s, so a's row at 130 s is gone from both the
   * sent window and the scale 1 map. Removing the query is echoed to the sender and drops its
   * metric id from the domain.
   */
  @Test def aRefreshWithClearLeavesNoStaleRowsAndARemovedQueryGoes(): Unit = {
    val client = new WsClient(port, WSOpen("user", Nil))
    client.send(WSQuery(TXID("user", 2, 1), query("select tmsp, name, val from rows where name = 'a' order by tmsp"), clear = false))
    val saved = client.nextOf[WSQuery](_.txid.tmsp == 2).query
    client.nextOf[WSDirectSplit](_.metricId == saved.id)
    client.send(WSQueryRefresh(saved.copy(queryText = "select tmsp, name, val from rows where name = 'a' and tmsp < timestamp '1970-01-01 00:02:00' order by tmsp"), clear = true))
    val data = client.nextOf[WSDirectSplit](_.metricId == saved.id)
    assertEquals(List(100000L -> Map("a" -> 1.0), 110000L -> Map("a" -> 3.0)), sums(data, 10000))
    assertEquals(List(90000L -> Map("a" -> 4.0)), sums(data, 30000))
    // what a restart reads
    assertEquals(List(100000L, 110000L), store.createOrOpen(s"oracle.${saved.id}", 10000, 1).getRange(None, None).map(_._1).toList)

    client.send(WSRemoveQuery(TXID("user", 3, 1), saved.id))
    assertEquals(WSRemoveQuery(TXID("user", 3, 1), saved.id), client.nextOf[WSRemoveQuery]())
    assertFalse(theQueries.list().exists(_._1.id == saved.id))
    assertFalse(ds.theDataSplit.metricsStore.list.contains(saved.id))
  }

  /**
   * Each load opens a new DataSetsSplit and TheQueries on restartStore, as after a restart, and
   * waits for the id queryLoaded gives. Running the same query again under that id without clear
   * adds every row once more, so a's 1, 3 and 5 become 2, 6 and 10 in the total, object 0.
   */
  @Test def aRefreshAfterARestartAddsToTheLastPeriodAsBefore(): Unit = {
    // Makes sure the table and its rows exist.
    port // the rows
    val restartStore = newStore()
    def load(query: Query): Int = {
      val restarted = DataSetsSplit(Seq(Domains.oracle), restartStore)
      ready(restarted.isReady)
      val loaded = new java.util.concurrent.LinkedBlockingQueue[Int]()
      TheQueries(system, restartStore, restarted.dss(Domains.oracle), Some(new Simple.DataSource(url, "sa", ""))).insertOrUpdate(None, query, clear = false, _ => (), loaded.put(_))
      loaded.poll(20, java.util.concurrent.TimeUnit.SECONDS)
    }
    val id = load(query("select tmsp, name, val from rows where name = 'a' order by tmsp"))
    load(query("select tmsp, name, val from rows where name = 'a' order by tmsp").copy(id = id))
    assertEquals(List(100000L -> 2.0, 110000L -> 6.0, 130000L -> 10.0), restartStore.createOrOpen(s"oracle.$id", 10000, 1).getRange(None, None)
      .map { case (key, packed) => (key, upickle.default.read[(Long, List[(Int, DataValue)])](packed)._2.toMap.apply(0).sum) }.toList)
  }

  /**
   * A statement other than select ends with count 0, not loaded and an error. Without a data
   * source the error status still arrives, through the toAll callback rather than through a
   * client.
   */
  @Test def aQueryThatCantRunEndsInAnErrorStatus(): Unit = {
    val client = new WsClient(port, WSOpen("user", Nil))
    client.send(WSQuery(TXID("user", 4, 1), query("delete from rows"), clear = false))
    val status = client.nextOf[WSQueryStatus](_.qs.error.nonEmpty).qs
    assertEquals((0, false, Some("Query must be select statement!")), (status.count, status.loaded, status.error))
    // without an app.oracle section
    val statuses = new java.util.concurrent.LinkedBlockingQueue[WSMessage]()
    TheQueries(system, store, ds, None).insertOrUpdate(None, query("select 1 from dual"), clear = false, statuses.put, _ => ())
    eventually("the error status")(statuses.toArray.exists { case WSQueryStatus(_, qs) => qs.error.nonEmpty case _ => false })
  }
}
