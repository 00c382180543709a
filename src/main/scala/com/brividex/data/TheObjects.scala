/*
 * Keeps a per-domain registry of named objects, each with an id, color and timestamp, in a
 * StoredObjs store opened through the StoreMaker. New names get the next store id and a random
 * color. A known name is rewritten only when its stored timestamp lags by more than the renew
 * interval, which keeps writes rare. tryUpdate retries a write with backoff. objectsCheck repairs
 * timestamps against the aggregate data and reassigns zero or duplicate ids.
 */
package com.brividex.data

import upickle.default._

import com.brividex.tools.Colors
import com.brividex.data.Store.{ObjsRange, StoredObj, StoredObjs, StoreMaker}
import com.brividex.webui.shared.Common.Domain
import com.brividex.webui.shared.Protocol.DataValue

class TheObjects(dom: Domain, sm: StoreMaker) {

  /**
   * 120000, which is two minutes when timestamps are in milliseconds.
   */
  private val renewInterval = 2 * 60 * 1000

  val so: StoredObjs = sm.createOrOpenObjs(dom.name)

  // prepared object for total
  val total = StoredObj(0, "total", "#43CD80", Long.MaxValue)
  // The "total" entry is always written with id 0 and the maximal timestamp, and objectsCheck
  // skips it by that id and that name.
  so.updateIfFreshAndGet("total", Long.MaxValue, total)

  // check new object and return StoredObj
  def checkObject(name: String, tmsp: Long, complex: Boolean = true): StoredObj = {
    so.get(name) match {
      case Some(obj) =>  // already known object
        // Example: with a stored tmsp of 1000, a tmsp of 121500 gives 1000 < 1500, so the object
        // is rewritten. A tmsp of 121000 gives 1000 < 1000, which is false, so the stored object
        // is returned unchanged.
        if (obj.tmsp < tmsp - renewInterval) {  // not actual tmsp
          val updatedObj = StoredObj(obj.id, name, obj.color, tmsp)
          so.updateIfFreshAndGet(name, tmsp, updatedObj)
        } else {
          obj
        }
      case None => // new object
        // The complex flag only chooses which random color generator is used.
        val color = if (complex) Colors.getRnd(30) else Colors.rndColor(10, 250)
        val obj = StoredObj(so.nextId(), name, color, tmsp)
        so.updateIfFreshAndGet(name, tmsp, obj)
    }
  }

  // update object using optimistic concurrency strategy
  @annotation.tailrec
  final def tryUpdate(obj: StoredObj, maxTry: Int = 10) {
    // Each call uses one of at most ten attempts. A result that differs from what was sent means
    // the store kept another version, so the write is retried with the stored timestamp.
    if (maxTry > 0) {
      val getObj = so.updateIfFreshAndGet(obj.name, obj.tmsp, obj)
      if (obj != getObj) {
        if (10 - maxTry > 0)
          // Backoff grows quadratically: 10 ms when maxTry is 9, 40 ms at 8, up to 810 ms at 1,
          // and no sleep on the first attempt.
          Thread.sleep((10 - maxTry)*(10 - maxTry)*10)
        tryUpdate(obj.copy(tmsp = getObj.tmsp), maxTry - 1)
      }
    } else {
      throw new IllegalStateException(s"Can't update object ${obj.name}")
    }
  }

  // return objects for request interval
  def getObjects(key1: Option[Long], key2: Option[Long]): ObjsRange = {
    so.getRange(key1, key2)
  }

  def getAllObjects(): ObjsRange = {
    so.list
  }

  def get(name: String): StoredObj = so.get(name) match {
    case Some(obj) => obj
    case None => sys.error("Error: requested unexisted object, name=" + name)
  }

  def get(id: Int): StoredObj = so.get(id) match {
    case Some(obj) => obj
    case None => sys.error("Error: requested unexisted object, id=" + id)
  }

  private def forcedUpd(id: Int, tmsp: Long): Unit = so.get(id) match {
    case Some(obj) =>
      val updatedObj = obj.copy(tmsp = tmsp)
      so.forceUpdate(updatedObj)
    case None => // not exist
  }

  def objectsCheck(theData: TheData): Unit = {
    println("*************** BEGIN OBJECTS DATA CONSISTENCY CHECKING ***************")
    val objsTmsp = collection.mutable.Map[Int, Long]()
    // Searching last tmsp for obj from aggregates data
    val objs =
      // The range text is wrapped in brackets so that it parses as one JSON array of (tmsp,
      // per-object data) entries.
      read[List[(Long, List[(Int, List[(Int, DataValue)])])]]("[" + theData.aggregates(1).getRange(None, None) + "]")
    for ((tmsp, objs) <- objs) {
      for ((objId, data) <- objs) {
        objsTmsp.get(objId) match {
          case Some(curTmsp) =>
            if (tmsp > curTmsp)
              objsTmsp += (objId -> tmsp)
          case None =>
            objsTmsp += (objId -> tmsp)
        }
      }
    }
    // Id 0 belongs to total, whose timestamp is deliberately maximal.
    objsTmsp -= 0 // skip total
    for ((objId, calculatedTmsp) <- objsTmsp) {
        so.get(objId) match {
          case None => // not existing object
            println("Not found obj=" + objId + " !!!")
          case Some(obj) =>
            if (obj.tmsp < calculatedTmsp - renewInterval) { // not actual tmsp
             println("Obj=" + objId + " has not actual tmsp: " + obj.tmsp + " - " + calculatedTmsp + " = " + (obj.tmsp - calculatedTmsp))
              // forceUpdate writes the stored tmsp without a freshness check. It moves the stored
              // timestamp to the newest aggregate timestamp when the stored one is stale or in the
              // future.
              forcedUpd(objId, calculatedTmsp)
            } else
            if (obj.tmsp > calculatedTmsp) { // future tmsp
              println("Obj=" + objId + " has future tmsp: " + obj.tmsp + " - " + calculatedTmsp + " = " + (obj.tmsp - calculatedTmsp))
              forcedUpd(objId, calculatedTmsp)
            } else
          {} // all ok
       }
    }
    println("**************** END OBJECTS DATA CONSISTENCY CHECKING ****************")
    println("**************** BEGIN OBJECTS IDS CONSISTENCY CHECKING ***************")
    // check objects id consistency
    val objsId = for {
      obj <- so.list
      if obj.name != "total"
    } yield {
      (obj.name, obj.id)
    }

    if (objsId.nonEmpty) {
      val maxId1 = objsId.map(_._2).max
      val maxId2 = so.nextId()
      // Moves the id counter past every used id so that the ids handed out below cannot collide.
      if (maxId2 <= maxId1)
        so.setId(maxId1)
      // fix zero ids
      for ((zeroIdName, _) <- objsId.filter(_._2 == 0)) {
        println("zeroIdName", zeroIdName)
        // Names still holding id 0, other than total, each get a fresh id.
        val objCurrent = so.get(zeroIdName).get
        val fixedIdObj = objCurrent.copy(id = so.nextId())
        so.forceUpdate(fixedIdObj)
      }

      // finding same id's for different names
      for {
        // objsId is the list from before the zero-id fix. Within each shared nonzero id, the first
        // name keeps it and the rest get new ids.
        sameId <- objsId.filter(_._2 != 0) groupBy (_._2)
        if sameId._2.size > 1
      } {
        println("sameID", sameId)
        // leave first name and fix id's for other names
        for ((objName, _) <- sameId._2.tail) {
          val objCurrent = so.get(objName).get
          val fixedIdObj = objCurrent.copy(id = so.nextId())
          so.forceUpdate(fixedIdObj)
        }
      }
    }
    println("***************** END OBJECTS IDS CONSISTENCY CHECKING ****************")
  }

  def shuffleColors(): Unit = {
    println("***************** START OBJECTS COLOR UPDATING ****************")
    var cnt = 0
    for {
      obj <- so.list
    } {
      val newObj = obj.copy(color = Colors.getRnd())
      // Each color change goes through tryUpdate, so a concurrent write is retried. cnt counts
      // every listed object, total included.
      tryUpdate(newObj)
      cnt += 1
    }
    println("cnt", cnt)
    println("****************** END OBJECTS COLOR UPDATING *****************")
  }

}
