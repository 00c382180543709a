/*
 * Generates synthetic time-series data on a fixed 2000 ms grid. With preload, get walks a five-day
 * history window, counting steps, then polls once per second until no future in listWN is pending
 * and completes the returned future with true; without preload it completes it with false at once.
 * Either way, completion starts a repeating task that calls doAdd with the rounded current time.
 * doAdd builds per-object values from cosine, sine, constant and random-segment series, and on
 * some calls broadcasts a WSData message and stores it through theData. The vars declared inside
 * get are shared and mutated by these scheduled closures.
 */
package com.brividex.data

import com.brividex.webui.WsKeeper
import com.brividex.webui.shared.Protocol.WSData

import scala.concurrent.duration._
import scala.concurrent.{Future, Promise}
import akka.actor.ActorSystem
import akka.util.Timeout

import scala.util.Random

object Dummy {

  val interval = 2000 //data points interval in milliseconds
  val dataInterval = 2000 //streaming data points interval in milliseconds
  val initDataInterval = 2000 //init data points interval in milliseconds
  val dataMaxSize = 4000
  val initSize = 4000

  val pref = "Z"
  val histInterval = 5.days

  def get(system: ActorSystem, wsKeeper: WsKeeper, theData: TheData, theObjects: TheObjects, preload: Boolean):Future[Boolean] = {

    //truncating to dataInterval to get round timestamps
    val startTime = System.currentTimeMillis / dataInterval * dataInterval

    // Rounds down to a multiple of dataInterval, so 123456789 becomes 123456000; the clock is read
    // on each call, so a loop testing it sees a moving end.
    def nowround(): Long = System.currentTimeMillis / dataInterval * dataInterval
    implicit val timeout: Timeout = new Timeout(10.minute)

    val step = 2000
    // Passes f the time relative to startTime, so each curve is measured from when get was called.
    def getVal(f: Long => Double, x: Long): List[(String, Double)] = {
      List(("ServerDummy", f(x - startTime)))
    }
    var segment = -1
    var segmentName = ""
    var segmentValue = 1.0
    var segmentLen = 0
    import system.dispatcher
    var addCnt = 0
    var time0 = System.nanoTime
    var cnt = 0

    def doAdd(tm: Long) = {
      // Segment state persists across calls, and a new segment starts only when segmentLen reaches
      // zero; its value falls in [0.2, 3.2).
      if (segmentLen == 0) {
        segment += 1
        segmentName = pref+ "Sg00" + segment
        // A new segment lasts 20 to 199 calls, and each one gets a fresh name from the incremented
        // segment.
        segmentLen = (20 + 180 * Random.nextDouble()).toInt
        segmentValue = 0.2 + 3*Random.nextDouble()
      }
      segmentLen -= 1

      var objs = List[(String, List[(String, Double)])](
        (pref+"Sf10", getVal(x => Math.abs(Math.cos(x.toDouble / 1000000)), tm)),
        (pref+"Sf20", getVal(x => Math.abs(Math.sin(x.toDouble / 100000)), tm)),
        (pref+"Sf40", getVal(x => 1, tm)),
        (segmentName, getVal(x => segmentValue, tm)),
        (pref+"Sf50", getVal(x => 1.7, tm))
      )
      // Sf45 is present for the first 3000 ms of each 9000 ms cycle: tm 18000 gives 0 and tm 20000
      // gives 2000, so both are included, while tm 22000 gives 4000 and is left out.
      if (tm % 9000 < 3000) objs = (pref+"Sf45", getVal(x => 0.3, tm)) :: objs
      // Sf49 is present for 2400 ms of each 13000 ms cycle, shifted by 1312 ms.
      if ((tm + 1312) % 13000 < 2400) objs = (pref+"Sf49", getVal(x => 0.5, tm)) :: objs
      // True for the first four of every 300 calls, so at 2000 ms steps this branch runs on four
      // calls about every ten minutes.
      val dataWN = if (addCnt % 300 < 4) {
        val data = List((tm, Nil))
        val msg = WSData(3, data, List())
        wsKeeper.broadcast(tm, msg)
        theData.addDataWN((tm, Nil))
      } else {
        val objsdata = objs.map(_._1).map { x =>
          val obj = theObjects.checkObject(x, tm, false)
          (obj.id, obj.name, obj.color, tm)
        }
        val dataList = List((tm, objs))
      }
      addCnt += 1
      dataWN
    }

    val done = Promise[Boolean]()
    val res = done.future
    if (preload) {
      // At 2000 ms steps the 5-day window is 216000 iterations, and the loop condition re-reads
      // the clock each time.
      val fromTime = nowround - histInterval.toMillis
      val listWN = scala.collection.mutable.ArrayBuffer[Future[Unit]]()
      var tmsp = fromTime
      while (tmsp < nowround) {
        cnt += 1
        if (cnt % 1000 == 0)
          println("DummyServer init", "cnt", cnt, "nano", System.nanoTime - time0)
        tmsp += step
      }
      println("DummyServer sent to store", "cnt", cnt, "nano", System.nanoTime - time0)
      val time1 = System.nanoTime
      // lazy lets the task body reach its own Cancellable so it can stop itself; the bare shed
      // after it forces the schedule to start.
      lazy val shed: akka.actor.Cancellable = system.scheduler.schedule(0 second, 1000 millis) {
        val cnt = listWN.count(!_.isCompleted)
        println("DummyServer not confirmed by store", cnt, ((System.nanoTime - time1) / 1000).toDouble / 1000)
        if (cnt == 0) {
          shed.cancel()
          done.success(true)
        }
      }
      shed
    } else {
      done.success(false)
    }
    // Runs on either outcome, so the live feed starts after preload confirmation, or at once when
    // preload is false.
    res.onComplete { x =>
      system.scheduler.schedule(0 second, step millis) {
        val time0 = System.nanoTime
        // cnt keeps counting from the value the preload loop left.
        doAdd(System.currentTimeMillis / dataInterval * dataInterval)
        cnt += 1
        if (cnt % 100 == 0)
          println("DummyClient online", "cnt", cnt, "nano", System.nanoTime - time0)
      }
    }
    res
  }
}
