/*
 * Aggregates per-metric data into time buckets of width step. The newest bucket is kept in memory
 * and earlier buckets are saved as serialized strings in a store opened through StoreMaker. Every
 * mutating request is a message to one actor, so each InternalDAS changes one message at a time;
 * getRange, getRange2 and getCurrent run on the caller's thread against the same instances. The
 * bulk InternalAPI requests act on every metric id listed in metricsStore, and recalculate
 * rebuilds one aggregation by replaying another's stored range.
 */
package com.brividex.data

import scala.collection.mutable
import scala.collection.immutable.HashMap
import scala.concurrent.Future
import scala.concurrent.duration._
import scala.util.Try

import com.brividex.data.Store.{ DataValues, StoreMaker, StoredMetrics }
import com.brividex.webui.shared.Protocol.DataValue

trait TheDataAggregationSplit {
  def addData(metricId: Int, data: TheDataAggregationSplit.AggData): Unit
  def addDataSync(metricId: Int, data: TheDataAggregationSplit.AggData): Future[Try[Unit]]
  def addDataBaseSync(metricId: Int, data: TheDataAggregationSplit.AggData): Future[Try[Unit]]
  def getRange(metricId: Int, key1: Option[Long], key2: Option[Long]): String
  def getCurrent(metricId: Int): TheDataAggregationSplit.AggData
}

object TheDataAggregationSplit {
  trait InternalAPI {
    def getRange2(metricId: Int, key1: Option[Long], key2: Option[Long]): DataValues
    def recalculateSync(base: InternalAPI): Future[Try[Unit]]
    def recalculateBaseSync(): Future[Try[Unit]]
    def clearSync(): Future[Try[Unit]]
    def clearSync(metricId: Int): Future[Try[Unit]]
    def removeSync(metricId: Int): Future[Try[Unit]]
    def ping(metricId: Int): Future[Try[Unit]]
    def getStep: Long
  }
  sealed private trait DASRequest
  private case class AddData(metricId: Int, data: AggData) extends DASRequest
  /**
   * Example: key 1234 with step 100 gives roundKey 1200, so every key from 1200 to 1299 shares one
   * bucket.
   */
  class AggData(val key: Long, val objects: HashMap[Int, DataValue], val step: Long) {
    // key aligned down to a multiple of step
    lazy val roundKey = key / step * step
    /**
     * Merges by object id, combining colliding values with DataValue.add and keeping this key and
     * step; when both sides carry entry 0, the merged total is the sum of both totals.
     */
    def add(newObjects: HashMap[Int, DataValue]) =
      AggData(key, objects.merged(newObjects)({ case (a, b) => (a._1, a._2.add(b._2)) }), step)
    def add(aggData: AggData): AggData = add(aggData.objects)
    /**
     * Stores the rounded key with the objects, but read discards that stored key and uses the key
     * it is given.
     */
    def write = upickle.default.write((roundKey, objects.toList))
  }
  object AggData {
    /**
     * Long.MinValue marks a bucket that has no data yet; InternalDAS checks for it so the
     * placeholder is never saved.
     */
    def apply(step: Long): AggData =
      new AggData(Long.MinValue, HashMap.empty[Int, DataValue], step)
    def apply(key: Long, step: Long): AggData =
      new AggData(key, HashMap.empty[Int, DataValue], step)
    // entry 0 holds the total over all objects; it is computed when missing
    def apply(key: Long, objects: HashMap[Int, DataValue], step: Long) = objects.get(0) match {
      case Some(x) => new AggData(key, objects, step)
      case _ =>
        new AggData(
          key,
          objects + (0 -> objects.values.fold(DataValue.zero)(_.add(_))),
          step
        )
    }
    /**
     * A missing string yields an empty AggData at that key, which has no entry 0 because the
     * two-argument apply skips the total.
     */
    def read(key: Long, optStr: Option[String], step: Long) = optStr match {
      case Some(str) =>
        val r = upickle.default.read[(Long, List[(Int, DataValue)])](str)
        AggData(key, HashMap(r._2: _*), step)
      case None => AggData(key, step)
    }
  }
  /**
   * Holds one metric's store, named name plus "." plus metricId, and its in-memory current bucket.
   */
  private class InternalDAS(name: String, metricId: Int, step: Long, scale: Int, sm: StoreMaker) {
    private val sd = sm.createOrOpen(name + "." + metricId, step / scale, scale)
    /**
     * Volatile so caller threads reading getCurrent see the reference most recently set by the
     * actor.
     */
    @volatile
    private var current = AggData(step)
    // newer data replaces current (after saving it), equal period is merged, older data is merged into the store
    def addData(newData: AggData) = {
      // Example with step 100: current at 1200 and new data at key 1350 (roundKey 1300) saves
      // bucket 1200 and makes the new data current.
      if (newData.roundKey > current.roundKey) {
        if (current.key > Long.MinValue) {
          sd.put(current.roundKey, current.write)
        }
        current = newData
      } else if (newData.roundKey == current.roundKey) {
        current = current.add(newData)
      } else {
        // Older data is read, merged and written back to its stored bucket, and current is left
        // unchanged.
        val oldCurrent = AggData.read(newData.roundKey, sd.get(newData.roundKey), step)
        val newOldData = oldCurrent.add(newData)
        sd.put(newData.roundKey, newOldData.write)
      }
    }
    /**
     * Unlike addData, this writes current to the store on every newer or equal add, so the store
     * always holds the in-memory bucket; a replaced bucket needs no saving because it was written
     * when it last changed.
     */
    def addDataBase(newData: AggData) = {
      if (current.roundKey < newData.roundKey) {
        current = newData
        sd.put(current.roundKey, current.write)
      } else if (newData.roundKey == current.roundKey) {
        current = current.add(newData)
        sd.put(current.roundKey, current.write)
      } else {
        val oldCurrent = AggData.read(newData.roundKey, sd.get(newData.roundKey), step)
        val newOldData = oldCurrent.add(newData)
        sd.put(newData.roundKey, newOldData.write)
      }
    }
    /**
     * Replays the source's buckets after this store's last key through addData, so all replayed
     * buckets but the newest are saved and the newest stays in current. Example: last key 1200 and
     * step 100 reads from 1300 onward.
     */
    def recalculate(source: InternalAPI): Unit = {
      current = AggData(step)
      val lastKey = sd.getLastKey + step
      val serData = source.getRange2(metricId, Some(lastKey), None)
      val recalcData = serData.map(x => AggData.read(x._1, Some(x._2), step))
      recalcData.foreach(x => addData(x))
      // If the source had nothing, current becomes an empty bucket at lastKey so that older data
      // is merged into the store instead of replacing current.
      if (current.key == Long.MinValue) current = AggData(lastKey, step)
    }
    /**
     * Restores current from the newest stored bucket, which matches what addDataBase keeps in the
     * store.
     */
    def recalculateBase(): Unit = {
      val lastSavedKey = sd.getLastKey
      current = AggData.read(lastSavedKey, sd.get(lastSavedKey), step)
    }
    /**
     * Only stored buckets are joined; addData's current bucket appears only after it has been
     * saved.
     */
    def getRange(key1: Option[Long], key2: Option[Long]): String =
      getRange2(key1, key2).map(_._2).mkString(",")
    def getRange2(key1: Option[Long], key2: Option[Long]): DataValues =
      sd.getRange(key1, key2)
    def getCurrent: AggData = current
    def clear(): Unit = {
      sd.clear()
      current = AggData(step)
    }
    def remove(): Unit = {
      sd.remove()
      current = AggData(step)
    }
    /**
     * Reads the store only so that a store failure surfaces in the caller's Try.
     */
    def ping(): Unit = {
      sd.getLastKey
    }
  }
  private case class AddDataSync(metricId: Int, data: AggData) extends DASRequest
  private case class AddDataBaseSync(metricId: Int, data: AggData) extends DASRequest
  private case class RecalculateSync(source: InternalAPI) extends DASRequest
  private case object RecalculateBaseSync extends DASRequest
  private case class ClearSync(metricId: Int) extends DASRequest
  private case object ClearSync extends DASRequest
  private case class RemoveSync(metricId: Int) extends DASRequest
  private case class Ping(metricId: Int) extends DASRequest

  def create(
    name: String,
    step: Long,
    scale: Int,
    sm: StoreMaker,
    metricsStore: StoredMetrics
  )(implicit system: akka.actor.ActorSystem) = {

    import akka.actor.{ Actor, Props }
    import akka.pattern.ask
    import akka.util.Timeout

    val internalDASMap = mutable.Map[Int, InternalDAS]()

    // First use of a metricId registers it in metricsStore, so the bulk requests below also cover
    // it.
    // Callers' threads reach the map too (getRange, getCurrent), so every use of it is synchronized.
    def internalDAS(metricId: Int) = internalDASMap.synchronized(internalDASMap.getOrElseUpdate(metricId, {
      metricsStore.add(metricId)
      new InternalDAS(name, metricId, step, scale, sm)
    }))

    // Handles one message at a time, so all changes to the InternalDAS instances and to the map's
    // contents come from this actor, apart from entries that the read methods create.
    val aggActor = system.actorOf(
      Props(
        new Actor {
          def receive = {
            case AddData(metricId, data) =>
              internalDAS(metricId).addData(data)
            case AddDataSync(metricId, data) =>
              sender ! Try(internalDAS(metricId).addData(data))
            case AddDataBaseSync(metricId, data) =>
              sender ! Try(internalDAS(metricId).addDataBase(data))
            case RecalculateSync(source) =>
              // The first metric that throws ends the foreach, and the metrics after it are
              // skipped.
              sender ! Try(metricsStore.list.foreach(internalDAS(_).recalculate(source)))
            case RecalculateBaseSync =>
              sender ! Try(metricsStore.list.foreach(internalDAS(_).recalculateBase()))
            // The case object must be matched separately from the ClearSync(metricId) case class.
            case ClearSync =>
              sender ! Try(metricsStore.list.foreach(internalDAS(_).clear()))
            case ClearSync(metricId) =>
              sender ! Try(internalDAS(metricId).clear())
            case RemoveSync(metricId) =>
              // The metric is deregistered and dropped from the map even if removing its store
              // failed, and then that result is returned.
              val res = Try(internalDAS(metricId).remove())
              metricsStore.remove(metricId)
              internalDASMap.synchronized(internalDASMap -= metricId)
              sender ! res
            case Ping(metricId) =>
              sender ! Try(internalDAS(metricId).ping())
          }
        }
      )
    )

    new TheDataAggregationSplit with InternalAPI {

      // Asks that get no reply within 10 seconds fail the Future itself, not the Try inside it.
      private implicit val timeout = new Timeout(10000 millis)

      // Fire and forget, so a failure inside the actor never reaches the caller.
      def addData(metricId: Int, data: AggData) = {
        aggActor ! AddData(metricId, data)
      }

      def addDataSync(metricId: Int, data: AggData) = {
        (aggActor ? AddDataSync(metricId, data)).mapTo[Try[Unit]]
      }

      def addDataBaseSync(metricId: Int, data: AggData) = {
        (aggActor ? AddDataBaseSync(metricId, data)).mapTo[Try[Unit]]
      }

      // Runs on the caller's thread and can register a new metric outside the actor.
      def getRange(metricId: Int, key1: Option[Long], key2: Option[Long]) = internalDAS(metricId).getRange(key1, key2)

      def getCurrent(metricId: Int) = internalDAS(metricId).getCurrent

      def getRange2(metricId: Int, key1: Option[Long], key2: Option[Long]) = internalDAS(metricId).getRange2(key1, key2)

      def recalculateSync(base: InternalAPI) = {
        (aggActor ? RecalculateSync(base)).mapTo[Try[Unit]]
      }

      def recalculateBaseSync() = {
        (aggActor ? RecalculateBaseSync).mapTo[Try[Unit]]
      }

      def clearSync() = {
        (aggActor ? ClearSync).mapTo[Try[Unit]]
      }

      def clearSync(metricId: Int) = {
        (aggActor ? ClearSync(metricId)).mapTo[Try[Unit]]
      }

      def removeSync(metricId: Int) = {
        (aggActor ? RemoveSync(metricId)).mapTo[Try[Unit]]
      }

      def ping(metricId: Int) = {
        (aggActor ? Ping(metricId)).mapTo[Try[Unit]]
      }

      def getStep = step
    }
  }
}
