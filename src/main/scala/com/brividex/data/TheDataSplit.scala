/*
 * Keeps one base aggregation at the domain step and one per scale at step times scale, all sharing
 * one metrics store. Construction starts recalculating the base, then the scaled ones, and isReady
 * reports the outcome. Writes reach scaled aggregates only after the base write succeeds, while
 * clears and removals run on scaled aggregates before the base.
 */
package com.brividex.data

import com.brividex.data.Store.{ StoreMaker, StoredMetrics }
import com.brividex.webui.shared.Common.Domain

import scala.collection.immutable.HashMap
import scala.concurrent.Future
import scala.language.postfixOps
import scala.util.{ Failure, Success }

import akka.actor.ActorSystem

import com.brividex.data.TheDataAggregationSplit._
import com.brividex.webui.shared.Protocol

import Protocol._

/**
 * Façade that handles update of multiple aggregates at once
 */
class TheDataSplit(dom: Domain, sm: StoreMaker)(implicit system: ActorSystem) {
  import system.dispatcher

  val step = dom.step
  val scales = dom.scales
  val metricsStore = sm.createOrOpenMetrics(dom.name)
  private val base = TheDataAggregationSplit.create(dom.name, step, 1, sm, metricsStore)
  private val aggsinternal: Map[Int, TheDataAggregationSplit with InternalAPI] =
    scales.map(scale => scale -> TheDataAggregationSplit.create(dom.name, step * scale, scale, sm, metricsStore)) toMap
  val aggregates: Map[Int, TheDataAggregationSplit] = Map(1 -> base) ++ aggsinternal

  /**
   * Scaled aggregates are recalculated from base, in parallel, only after base succeeds; their
   * failures are gathered rather than stopping at the first, and a base failure gives just that
   * one error.
   */
  private val initErrors = base.recalculateBaseSync().flatMap[List[Throwable]] {
    case Success(_) =>
      Future.sequence {
        aggsinternal.values.map(_.recalculateSync(base))
      } map {
        _.flatMap {
          case Success(_) =>
            List()
          case Failure(ex) =>
            List[Throwable](ex)
        }.toList
      }
    case Failure(ex) =>
      Future.successful(List(ex))
  }

  /**
   * Completes with Unit when no error was gathered, otherwise prints each stack trace and fails
   * the future.
   */
  def isReady = initErrors map {
    case Nil =>
      println(s"TheDataSplit is ready, ${dom.name}")
    case ex =>
      ex foreach {
        th => println("*" * 50); th.printStackTrace()
      }
      throw new RuntimeException("TheDataSplit inialization failed")
  }

  /**
   * Long division truncates, so a non-negative key drops to a step multiple: step 60, k 125 gives
   * 120.
   */
  def keyRoundToStep(step: Long)(k: Long) = k / step * step

  def addData(metricId: Int, tmsp: Long, inputData: List[(Int, Double)]): Unit = {
    // If an id appears twice, the later value replaces the earlier one in the map.
    val input = HashMap[Int, DataValue](inputData map { x => x._1 -> DataValue(x._2) }: _*)
    // The get throws on a failed base write, so no scaled aggregate receives the point; the scaled
    // writes are not awaited.
    base.addDataBaseSync(metricId, AggData(tmsp, input, base.getStep)).map(_.get) foreach {
      _ =>
        aggsinternal.values.foreach(x => x.addData(metricId, AggData(tmsp, input, x.getStep)))
    }
  }

  def addDataSync(metricId: Int, tmsp: Long, inputData: List[(Int, Double)]) = {
    val input = HashMap[Int, DataValue](inputData.map { x => x._1 -> DataValue(x._2) }: _*)
    // Same order as addData, but the future completes only once every scaled write succeeds.
    base.addDataBaseSync(metricId, AggData(tmsp, input, base.getStep)).map(_.get).flatMap(_ => Future.sequence(aggsinternal.values map (x => x.addDataSync(metricId, AggData(tmsp, input, x.getStep)).map(_.get))).map { _ => () })
  }

  def clearSync() = {
    // Scaled aggregates are cleared first, and the base only after all of them finish.
    Future.sequence(aggsinternal.values map {
      agg => agg.clearSync().map(_.get)
    }) flatMap { _ =>
      base.clearSync().map(_.get) map { _ => () }
    }
  }

  def clearSync(metricId: Int) = {
    // Pinging first means every scaled aggregate has answered for this metric before any is
    // cleared.
    Future.sequence(aggsinternal.values map {
      agg => agg.ping(metricId).map(_.get)
    }) flatMap { _ =>
      Future.sequence(aggsinternal.values map {
        agg => agg.clearSync(metricId).map(_.get)
      }) flatMap { _ =>
        base.clearSync(metricId).map(_.get) map { _ => () }
      }
    }
  }

  /**
   * Follows the same ping, scaled, then base order as the per-metric clear.
   */
  def removeSync(metricId: Int) = {
    Future.sequence(aggsinternal.values map {
      agg => agg.ping(metricId).map(_.get)
    }) flatMap { _ =>
      Future.sequence(aggsinternal.values map {
        agg => agg.removeSync(metricId).map(_.get)
      }) flatMap { _ =>
        base.removeSync(metricId).map(_.get) map { _ => () }
      }
    }
  }
}
