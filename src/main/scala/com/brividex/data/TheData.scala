/*
 * Keeps one time-series dataset as a base store at the domain step plus one aggregation per
 * configured scale. Each is keyed by time slot and holds per-object, per-metric DataValue records.
 * Constructing the class starts an asynchronous rebuild: the base is recalculated first, then each
 * scaled aggregation is recalculated from it, with failures collected in errs, which isReady turns
 * into success or a failed future. New points and clears reach the base before the aggregations.
 * The check methods walk stores in the order getRange2 yields them, rebuild what aggregates and
 * object-0 totals should hold, overwrite disagreeing records and print a bounded number of
 * diagnostics.
 */
package com.brividex.data

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Try, Failure, Success}
import scala.concurrent.duration._
import com.brividex.data.Store.StoreMaker
import com.brividex.webui.shared.Common.Domain
import akka.actor.ActorSystem
import akka.util.Timeout
import upickle.default._
import com.brividex.webui.shared.Protocol._

class TheData(dom: Domain, sm: StoreMaker)(implicit system: ActorSystem, executionContext: ExecutionContext) {

  val step = dom.step
  val scales = dom.scales

  /**
   * The base store is opened with scale 1; each scaled aggregation below opens its store with the
   * same step but uses scale * step as its slot width, so step 60 and scale 5 give 300-wide slots.
   */
  private val base = TheDataAggregation.create(step, sm.createOrOpen(dom.name, step, 1))
  private val aggsinternal = scales.map(scale => (scale -> TheDataAggregation.create(scale * step, sm.createOrOpen(dom.name, step, scale)))).toMap 
  /**
   * Timeout of 200 seconds kept in implicit scope for calls this class makes that need one;
   * addData and addDataWN take their own.
   */
  implicit val timeout = Timeout(200000 millis)

  /**
   * Runs at construction. Aggregations are recalculated only once base recalculation succeeds; a
   * failed base yields just that exception, otherwise the list holds the exception of each failed
   * aggregation, and an empty list means everything rebuilt.
   */
  val errs = for {
    baseResult <- base.recalculateBase()
    aggErrors <- baseResult match {
      case Success(calcBase) => Future.sequence(aggsinternal.values.map(agg => agg.recalculate(base))).map(_.flatMap{
        case Success(res) => Nil
        case Failure(ex) => List(ex)
      }.toList)
      case Failure(ex) => Future.successful(List(ex))
    }
  } yield aggErrors

  /**
   * The returned future succeeds after printing a ready message when errs is empty; otherwise it
   * prints every error and fails with UnsupportedOperationException.
   */
  def isReady = {
    errs.map{
      case Nil => println("TheData is ready, " + dom.name)
      case x => {
        x.foreach(ex => println(ex))
        throw new UnsupportedOperationException("TheData inialization failed")
      }
    }
  }

  /**
   * Lookup by scale, with the base registered under 1 next to the scaled aggregations.
   */
  val aggregates: Map[Int, TheDataAggregation] = Map(1 -> base) ++ aggsinternal

  /**
   * Integer division floors a non-negative key to the start of its slot: step 300 maps key 730 to
   * 600.
   */
  def keyRoundToStep(step: Long)(k: Long) = k / step * step

  /**
   * Fire-and-forget: the aggregations receive the point only after the base write's future
   * succeeds, since foreach runs nothing on failure, and the caller gets nothing to wait on.
   */
  def addData(inputData: InputRawSingle)(implicit timeout: Timeout, executionContext: ExecutionContext) = {
    base.addDataBaseWN(inputData).foreach(resBase => {
      aggsinternal.values.foreach(_.addData(inputData))
    })
  }

  /**
   * The result completes after the base and every aggregation are written and holds only the
   * exceptions of aggregation writes that returned Failure; a failed base write fails the whole
   * future and skips the aggregations.
   */
  def addDataWN(inputData: InputRawSingle)(implicit timeout: Timeout, executionContext: ExecutionContext) = {
    for{
      resBase <- base.addDataBaseWN(inputData)
      resAgg <- Future.sequence(aggsinternal.values.map(_.addDataWN(inputData))).map(_.flatMap{
        case Failure(ex) => Seq(ex)
        case Success(x) => Seq.empty
      })
    } yield resAgg
  }

  def clear() = {
    base.clear()
    aggsinternal.values.foreach(agg => agg.clear())
  }

  /**
   * Same base-first order as clear, limited to one metric id.
   */
  def clearSync(metricId: Int) = {
    base.clearSync(metricId)
    aggsinternal.values.foreach(agg => agg.clearSync(metricId))
  }

  /**
   * Relative comparison: the difference is divided by the Euclidean size of the pair, so 1 and
   * 1.00005 give 0.00005 / 1.414, about 3.5e-5, under the default 1e-4. An infinite size counts as
   * equal, while a NaN operand makes the final test false.
   */
  def aboutTheSame(x: Double, y: Double, eps: Double = 1.0E-4) = {
    if (x == 0 && y == 0) { //workaround against 0/0 = NaN
      true
    } else {
      val s = Math.sqrt(x * x + y * y)
      if (s != 0 && !s.isInfinity) { //workaround against 0/0 = Nan
        Math.abs(x - y) / s < eps
      } else {
        true
      }
    }
  }
  /**
   * Counts must match exactly; sum, min and max need only agree within aboutTheSame's tolerance.
   */
  def compareDataValues(dv1: DataValue, dv2: DataValue) = {
    dv1.cnt == dv2.cnt && aboutTheSame(dv1.sum, dv2.sum) && aboutTheSame(dv1.min, dv2.min) && aboutTheSame(dv1.max, dv2.max)
  }

  /**
   * Object ids and then metric ids must have identical key sets before values are compared; the
   * return inside the loops leaves the whole method at the first mismatch.
   */
  def compareMaps(m1: Map[Int, Map[Int, DataValue]], m2: Map[Int, Map[Int, DataValue]]): Boolean = {
    if (m1.keySet != m2.keySet) {
      false
    } else {
      for {
        (k1, metrics1) <- m1
        metrics2 = m2(k1)
      } {
        if (metrics1.keySet != metrics2.keySet) return false
        for {
          (k, v1) <- metrics1
          v2 = metrics2(k)
        } {
          if (!compareDataValues(v1, v2)) return false
        }
      }
      true
    }
  }

  /**
   * Only sums are compared, not counts, min or max. Turning the lists into maps keeps the last
   * entry for a repeated metric id.
   */
  def compareList(l1: List[(Int, DataValue)], l2: List[(Int, DataValue)]) = {
    val map1 = l1.toMap
    val map2 = l2.toMap
    if (map1.keySet != map2.keySet) {
      false
    } else {
       !map1.find{ case (k, v1) => {
          val v2 = map2(k)
          !aboutTheSame(v1.sum, v2.sum)
        }
      }.isDefined
    }
  }

  /**
   * Budget of remaining p1000 messages; each printed message uses one, and at zero further calls
   * print nothing.
   */
  var xcnt = 1000 //for debug output
  def p1000(msg: Any*) = {
    if (xcnt > 0) {
      xcnt = xcnt - 1
      println(msg.mkString(","))
    }
  }

  /**
   * Rebuilds every scaled aggregate from raw base records and compares it with each scale's store.
   * Per scale, aggs keeps the slot being accumulated and its object-to-metric values; when a base
   * record falls into a later slot, the accumulated slot is complete, so it is compared, rewritten
   * if different and emptied before the record is added. The slot key starts at 0, so the first
   * record only opens a slot.
   */
  def aggCheck() = {
    println("*************** BEGIN AGG DATA CONSISTENCY CHECKING ***************")
    var cnt = 0
    var err = 0
    val aggs = collection.mutable.Map[Int, (Long, collection.mutable.Map[Int, collection.mutable.Map[Int, DataValue]])]()
    scales.foreach(s => aggs.getOrElseUpdate(s, (0, collection.mutable.Map[Int, collection.mutable.Map[Int, DataValue]]())))
    for ((key, packed) <- base.getRange2(None, None)) {
      val (keyFromPacked, unpacked) = read[(Long, List[(Int, List[(Int, DataValue)])])](packed)
      // Each packed record carries its own key, which should equal the store key.
      if (key != keyFromPacked) {err += 1; if (err <= 100) println("key != keyZ", key, keyFromPacked)}
      scales.foreach { scale =>
        val newKey = keyRoundToStep(scale * step)(key)
        val (aggKey, aggData) = aggs(scale)

        // Relies on ascending keys; a record whose rounded key is not later keeps accumulating
        // into the open slot.
        if(aggKey < newKey && aggKey > 0) {
          cnt += 1
          if (cnt % 10000 == 0) {
            println("err", err, "cnt", cnt)
          }
          val calculatedDataMap = aggData.map{case (k, v) => (k, v.toMap)}.toMap
          // The NODATA default can't be parsed, so a missing slot takes the placeholder path below
          // and gets rewritten.
          val storedPackedValue = aggsinternal(scale).thisStore.getOrElse(aggKey, "NODATA")
          // unreadable stored data is replaced by a placeholder entry so that it gets rewritten
          val storedDataList = Try(read[(Long, List[(Int, List[(Int, DataValue)])])](storedPackedValue)._2).getOrElse{if (err <= 100) println("WRONG DATA EXAMPLE", storedPackedValue); List((-1, Nil))}
          val storedDataMap = storedDataList.map{case (k, v) => (k, v.toMap)}.toMap

          if (!compareMaps(calculatedDataMap, storedDataMap) ) {
            err += 1

            val calculatedDataList = calculatedDataMap.map{case (k, v) => (k, v.toList)}.toList
            val goodValue = write((aggKey, calculatedDataList))

            if (err <= 100) {
              println("********************************")
              println(scale, "calculatedDataMap != storedDataMap", aggKey)
              // Full maps are printed only when short; the pairwise diff zips object and metric
              // lists sorted by id, so when ids differ the pairs shift and show as id mismatches.
              if (calculatedDataMap.toString.length < 500) println("good -->>>", calculatedDataMap, "<<<   bad -->>>", storedDataMap, " <<<")
              (calculatedDataList.sortBy(_._1) zip storedDataList.sortBy(_._1)).foreach { case (objd1, objd2) =>
                val obj1 = objd1._1
                val obj2 = objd2._1
                if (obj1 != obj2) println("obj1 != obj2", obj1, obj2)
                if (obj1 == obj2 && objd1._2 != objd2._2) {
                  (objd1._2.sortBy(_._1) zip objd2._2.sortBy(_._1)).foreach { case (metricd1, metricd2) =>
                    val metric1 = metricd1._1
                    val value1 = metricd1._2
                    val metric2 = metricd2._1
                    val value2 = metricd2._2
                    if (metric1 != metric2) println("metric1 != metric2", metric1, metric2)
                    else if (value1 != value2) {
                      println((obj1, metric1, value1), (obj2, metric2, value2))
                      println("diffs", "cnt", value1.cnt - value2.cnt, "sum", value1.sum - value2.sum, "max", value1.max - value2.max, "min", value1.min - value2.min)
                    }
                  }
                }
              }

              // Object ids present on only one side, which the zip above can't show because it
              // stops at the shorter list.
              val newOnly = calculatedDataList.map(_._1).toSet -- storedDataList.map(_._1).toSet
              val oldOnly = storedDataList.map(_._1).toSet -- calculatedDataList.map(_._1).toSet
              if (newOnly.nonEmpty) println("newOnly", newOnly, storedDataList)
              if (oldOnly.nonEmpty) println("oldOnly", oldOnly, calculatedDataList)

              println("********************************")
            }
            // The recalculated slot is written whether or not the mismatch was printed.
            aggsinternal(scale).thisStore.put(aggKey, goodValue)
          } 
          aggData.clear()
        }
        for {
          (obj, metrics) <- unpacked
          (metric, value) <- metrics
        } {
          val objData = aggData.getOrElseUpdate(obj, collection.mutable.Map[Int, DataValue]())
          // New metrics start from this seed DataValue, and each record's value is merged in with
          // add.
          val curValue = objData.getOrElseUpdate(metric, DataValue(0, 0, Double.MinValue, Double.MaxValue))

          objData += (metric -> (curValue add value))
        }
        // Records the slot this scale now accumulates, rounded from the current base key.
        aggs += (scale -> ((newKey, aggData)))
      }
    }
    println("err", err, "cnt", cnt)
    println("**************** END AGG DATA CONSISTENCY CHECKING ****************")
  }

  /**
   * Two passes over the base store. The first expects each raw value to have cnt 1 with sum, min
   * and max equal and repairs records that don't; the second fills short gaps between consecutive
   * keys. Each record is classed once by precedence: any cnt above 2, else any cnt other than 1,
   * else any sum differing from min or max.
   */
  def baseCheck(): Unit = {
    println("*************** BEGIN RAW DATA CONSISTENCY CHECKING ***************")
    var cnt = 0
    var err = 0
    var gapCnt = 0
    var mmErrCnt = 0
    var dupErrCnt = 0
    var strangeErrCnt = 0
    var prevKey: Option[Long] = None
    for ((key, packed) <- base.getRange2(None, None)) {
      cnt += 1
      if (cnt % 10000 == 0) {
        println("err", err, "cnt", cnt)
      }
      val (_, unpacked) = read[(Long, List[(Int, List[(Int, DataValue)])])](packed)
      var mmErr = false
      var dupErr = false
      var strangeErr = false
      unpacked.foreach{ case (obj, metrics) =>
        metrics.foreach{case (metric, value) =>
          // The flags gather over all objects and metrics of the record, while err counts each bad
          // value.
          mmErr = mmErr || value.sum != value.max || value.sum != value.min
          dupErr = dupErr || value.cnt != 1
          strangeErr = strangeErr || value.cnt > 2
          if (value.sum != value.max || value.sum != value.min || value.cnt != 1) {
            err += 1
            if (err <= 100) println(key, obj, metric, value)
          }
        }
      }
      if (strangeErr) {
        strangeErrCnt += 1
        // Such records are counted and printed but left as stored.
        if (strangeErrCnt < 100) println("Here is really weird situation with raw cnt > 2, it doesn't have any autofixing yet")
      } else if (dupErr) {
        // look for an empty neighbour slot to move half of the duplicated value to
        val secondOptKey = Seq(2, 1,  -1, -2).map(s => (key + s * step, base.thisStore.getOrElse(key + s * step, "NONE")))
          .find(_._2 == "NONE")
        // Neighbours are tried two steps ahead, one ahead, one behind, then two behind; a slot
        // counts as empty when the store has no entry, signalled by the NONE default.
        secondOptKey match {
          case Some(secondKey) => {
            // Each value whose cnt isn't 1 is split evenly: a sum of 10 becomes cnt 1 with 5 as sum,
            // min and max in both slots. The values with cnt 1 stay in their own slot alone.
            val half = (value: DataValue) => DataValue(1, value.sum / 2, value.sum / 2, value.sum / 2)
            val res = unpacked.map{ case (obj, metrics) => (obj, metrics.map{case (metric, value) =>
              (metric, if (value.cnt != 1) half(value) else value) })}
            val moved = unpacked.map{ case (obj, metrics) => (obj, metrics.filter(_._2.cnt != 1).map{case (metric, value) => (metric, half(value))}) }.filter(_._2.nonEmpty)
            val listRes = res.map(x => (x._1, x._2.toList))
            val goodRes1 = write((key, listRes))
            // The neighbour record holds only objects that had a halved value, each with just
            // those metrics.
            val goodRes2 = write((secondKey._1, moved))
            dupErrCnt += 1
            if (dupErrCnt < 100) println("dupErr", unpacked, goodRes1, goodRes2)
            base.thisStore.put(key, goodRes1)
            base.thisStore.put(secondKey._1, goodRes2)
              
          }
          // With all four neighbours occupied nothing is rewritten; the record is only counted.
          case None => {
            strangeErrCnt += 1
            if (strangeErrCnt < 100) println("Here is really weird situation with raw cnt = 2, and full neirbours")
          }
        }
      } else if (mmErr) {
        // Counts are 1 here, so each value is reset to its sum for sum, min and max.
        val res = unpacked.map{case (obj, metrics) => (obj, metrics.map{case (metric, value) =>
          (metric, DataValue(1, value.sum, value.sum, value.sum)) })}
        val goodRes = write((key, res.map(x => (x._1, x._2.toList))))
        mmErrCnt += 1
        if (mmErrCnt < 100) println("mmErr", unpacked, goodRes)
        base.thisStore.put(key, goodRes)
      }
    }
    println("*** Checking small gaps! ***")
    // Reads the store again, so it sees the first pass's rewrites; prevKey is set only in this
    // loop.
    for ((key, packed) <- base.getRange2(None, None)) {
      val (_, unpacked) = read[(Long, List[(Int, List[(Int, DataValue)])])](packed)
      prevKey match {
        // Only gaps wider than one step and at most two steps are filled; with step 60 a gap of
        // 180 is left alone.
        case Some(pk) => if (key - pk > step && key - pk <= 2 * step) {
          // With step 60, pk 0 and key 120 the slots 60 and 120 are written with the record read
          // at key; pk's own record stays.
          for (k <- (pk + step).to(key, step)) {
            // Each filled slot stores the current record's objects under its own key.
            val goodRes = write((k, unpacked))
            base.thisStore.put(k, goodRes)
          }
          err += 1
          gapCnt += 1
          if (gapCnt < 100) println("covered gap", pk, key, key - pk)
        }
        case None => {}
      }
      prevKey = Some(key)
    }
    println("err", err, "strangeErrCnt", strangeErrCnt, "dupErrCnt", dupErrCnt, "mmErrCnt", mmErrCnt, "gapCnt", gapCnt, "cnt", cnt)
    println("**************** END RAW DATA CONSISTENCY CHECKING ****************")
  }

  /**
   * For every store, base included as scale 1, object id 0 should hold per-metric totals equal to
   * the other objects' sums grouped by metric. Missing or differing totals are reported, counted
   * per scale and rewritten from the recalculated values.
   */
  def totalsCheck(): Unit = {
    var cnt = 0
    var err = 0
    var printedErr = 0
    val errByScale = collection.mutable.Map[Int, Int]()
    println("**************** START TOTAL CONSISTENCY CHECKING *****************")
    val aggs = aggsinternal + (1 -> base)
    def inc(scale: Int) = errByScale += (scale -> (errByScale.getOrElse(scale, 0) + 1))
    for {
      (scale, agg) <- aggs
      (key, packed) <- agg.getRange2(None, None)
      (_, unpacked) = read[(Long, List[(Int, List[(Int, DataValue)])])](packed)
    } {
      val totalStored = unpacked.find(_._1 == 0).map(_._2)
      val other = unpacked.filterNot(_._1 == 0).flatMap(_._2)
      // Only sums are totalled; each rebuilt DataValue is built from the sum alone.
      val totalCalc =  other.groupBy(_._1).mapValues(x => DataValue(x.map(_._2.sum).sum)).toList
      if (cnt % 10000 == 0) {
        println("err", err, "cnt", cnt)
      }
      cnt += 1
      // Puts the recalculated totals first as object 0 and keeps every other object unchanged.
      def fix() = {
        val fixed = (0, totalCalc) :: unpacked.filter(_._1 != 0)
        agg.thisStore.put(key, write((key, fixed)))
      }
      totalStored match {
        case None => {
          // A record with neither object 0 nor other metrics is left alone.
          if (totalCalc.nonEmpty) {
            err += 1
            inc(scale)
            if (err <= 100) println("NO TOTAL FOR", scale * step, key, totalCalc)
            fix()
          }
        }
        case Some(totalStoredData) => {
          if (!compareList(totalStoredData, totalCalc)) {
            err += 1
            inc(scale)
             // Details print for about the first hundred mismatches, at most three metric diffs
             // each; the fix below runs for every mismatch.
             if (printedErr <= 100) {
               printedErr += 1
               var subErr = 0
               println("totalStoredData != totalCalc", scale, key)
               val storedMetrics = totalStoredData.map(_._1).toSet
               val calcMetrics = totalCalc.map(_._1).toSet
               if (storedMetrics == calcMetrics) {
                  (totalStoredData.sortBy(_._1) zip totalCalc.sortBy(_._1)).foreach{ case (metricd1, metricd2) => 
                    if (!compareDataValues(metricd1._2, metricd2._2)) {
                      subErr += 1
                      if (subErr <= 3) {
                        println(metricd1._1, metricd1._2, "!=", metricd2._2)
                        println("diffs", "cnt", metricd2._2.cnt - metricd1._2.cnt, "sum", metricd2._2.sum - metricd1._2.sum, "max", metricd2._2.max - metricd1._2.max, "min", metricd2._2.min - metricd1._2.min)
                      }
                    }
                  }
               } else {
                 val newOnly = calcMetrics -- storedMetrics
                 val oldOnly = storedMetrics -- calcMetrics
                 if (newOnly.nonEmpty) println("newOnly", newOnly)
                 if (oldOnly.nonEmpty) println("oldOnly", oldOnly)
               }
             }
            fix()
          }
        }
      }
    }
    // Per-scale error counts, printed in ascending scale order.
    for ((s, cnt) <- errByScale.toList.sortBy(_._1)) {
      println("err for scale", s, cnt)
    }
    println("total err", err, "cnt", cnt)
    println("***************** END TOTAL CONSISTENCY CHECKING *****************")
  }

}
