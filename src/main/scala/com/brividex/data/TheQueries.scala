/*
 * Stores user-defined queries and loads their rows into a split dataset, reporting progress
 * through callbacks. insertOrUpdate saves a query, then hands it to loadQueryData. loadQueryData
 * runs on the actor system's dispatcher and, under a per-id lock, may clear older data before
 * execute streams the JDBC result set. remove takes the same lock, so deleting and loading one
 * query id never overlap. Each status is written both to the store and to the caller's callback.
 */
package com.brividex.data

import akka.actor.ActorSystem
import com.brividex.data.Store.StoreMaker
import com.brividex.oracle.Simple
import com.brividex.webui.shared.Common._
import akka.util.Timeout
import scala.concurrent.duration._
import scala.concurrent._
import scala.util.{Failure, Success, Try}
import scala.collection.mutable
import com.brividex.webui.shared.Protocol.{WSQuery, WSQueryStatus, WSMessage}

object TheQueries {
  /**
   * One monitor object per query id. The map is guarded by its own monitor, and no entry is
   * removed here.
   */
  private class Lock(id: Int) {}

  private val locks = mutable.Map[Int, Lock]()

  /**
   * The lock is fetched or created under the map's monitor, and body runs holding only the per-id
   * lock. Bodies for different ids can therefore run at once, while bodies for the same id run one
   * at a time.
   */
  def withLock(id: Int)(body: => Unit) {
    val lock = locks.synchronized {
      locks.getOrElseUpdate(id, new Lock(id))
    }
    lock.synchronized {
      body
    }
  }

  def apply(system: ActorSystem, sm: StoreMaker, ds: DataSetSplit, optOraDS: Option[Simple.DataSource]): TheQueries =
    new TheQueries(system, sm, ds, optOraDS)
}

class TheQueries(system: ActorSystem, sm: StoreMaker, ds: DataSetSplit, optOraDS: Option[Simple.DataSource]) {
  implicit val timeout: Timeout = 10000 millis

  private val qs = sm.createOrOpenQueries("oracle")

  def insertOrUpdate(optTxid: Option[TXID], query: Query, clear: Boolean, callback: (WSMessage) => Unit, onLoaded: (Int) => Unit): Unit = {
    // An id of zero or below marks a new query. It takes the store's next id before saving,
    // onLoaded receives that new id, and its data is never cleared first.
    if (query.id <= 0) {
      // insert
      val id = qs.nextId()
      val saving = query.copy(id = id)
      qs.put(saving)
      loadQueryData(saving, false, callback, onLoaded(id))
      for(txid <- optTxid) {
        callback(WSQuery(txid, saving, clear))
      }
    } else {
      // An update for an id that is no longer stored is dropped, so a refresh arriving after
      // remove does not bring the query back.
      if(qs.get(query.id).nonEmpty) {
        qs.put(query)
        loadQueryData(query, clear, callback, onLoaded(query.id))
        for(txid <- optTxid) {
          callback(WSQuery(txid, query, clear))
        }
      } else {
        println("got refresh for deleted query, ignoring")
      }
    }
  }

  def remove(id: Int, callback: => Unit): Unit = {
    import system.dispatcher
    // This runs on the dispatcher and blocks until the split's removal finishes before callback
    // runs.
    Future {
      TheQueries.withLock(id) {
        qs.del(id)
        Await.ready(ds.theDataSplit.removeSync(id), 10000 second)
        callback
      }
    }
  }

  def list(): List[(Query, QueryStatus)] = {
    qs.list.toList.map(query => (query, qs.getStatus(query.id)))
  }

  def loadQueryData(query: Query, clear: Boolean, callback: (WSQueryStatus) => Unit, onLoaded: => Unit): Unit = {
    import system.dispatcher
    Future {
      TheQueries.withLock(query.id) {
        // When clear is set, the split's clear is awaited first. A failure stores an error status
        // with a count of zero and skips execute. onLoaded runs either way, still under the lock.
        val cleared = if (clear) {
          println("clear", query)
          Await.ready(ds.theDataSplit.clearSync(query.id), 100000 second).value.get
        } else Success(())
        cleared match {
          case Success(_) => execute(query, (status) => callback(WSQueryStatus(query.id, status)))
          case Failure(ex) => // nothing is loaded on top of the data that should have gone
            val status = QueryStatus(query.id, 0, false, Some(ex.getMessage), cleared = false)
            qs.setStatus(query.id, status)
            callback(WSQueryStatus(query.id, status))
        }
        onLoaded
      }
    }
  }

  /**
   * The query text must start with select, ignoring case and leading whitespace. Columns are read
   * as timestamp, object name and value. Rows are batched per timestamp: rows at t1, t1, t2 give
   * one flush of two pairs when t2 is read, then a final flush of one pair.
   */
  private def execute(query: Query, updStatus: (QueryStatus) => Unit): Try[Unit] = {
    var con: java.sql.Connection = null

    def upd(cnt: Int, done: Boolean = false, error: Option[String] = None) = {
      val status = QueryStatus(query.id, cnt, done, error, cleared = false)
      updStatus(status)
      qs.setStatus(query.id, status)
    }

    val t = Try {
      val pattern = "(?i)^\\s*select".r
      pattern.findFirstIn(query.queryText) match {
        case None => throw new IllegalArgumentException("Query must be select statement!")
        case Some(x) => {}
      }
      con = optOraDS.get.getConnection
      val stmt = con.prepareStatement(query.queryText)
      stmt.setFetchSize(1000)
      val rs = stmt.executeQuery()

      var cnt = 0
      var lastUpd = System.currentTimeMillis()
      var prevTmsp: Long = 0
      var inputObjsWithId = List[(Int, Double)]()

      def flush() {
        val res = ds.theDataSplit.addDataSync(query.id, prevTmsp, inputObjsWithId)
        Await.ready(res, 10 second)
        // get rethrows any failed write, which ends the loop and moves to the Failure branch.
        res.value.get.get
        inputObjsWithId = List.empty
      }

      upd(0)

      while (rs.next()) {
        val tmsp = rs.getTimestamp(1).getTime
        val objName = rs.getString(2)
        val value = rs.getDouble(3)

        if (prevTmsp > 0 && prevTmsp != tmsp) {
          flush()
        }

        prevTmsp = tmsp
        val obj = ds.theObjects.checkObject(objName, tmsp)
        inputObjsWithId = (obj.id, value) :: inputObjsWithId
        cnt += 1

        // Progress is reported every 1000 rows, or when more than a second has passed since the
        // last report.
        if (cnt % 1000 == 0 || System.currentTimeMillis() - lastUpd > 1000) {
          upd(cnt)
          lastUpd = System.currentTimeMillis()
        }
      }

      if (inputObjsWithId.nonEmpty) {
        flush()
      }
      upd(cnt, true)
    }

    // The connection is closed in both branches. On failure the status is reset to a count of zero
    // with the error message.
    t match {
    case Success(_) =>
      if (con != null) {
        con.close()
      }
      t

    case Failure(ex) =>
      upd(0, false, Some(ex.getMessage))
      println("Done with errors execute", ex)
      ex.printStackTrace()
      if (con != null) {
        con.close()
      }
      Failure(ex)
    }
  }
}
