/*
 * Aggregates timestamped per-object metric samples into fixed-width time buckets, keeping the
 * newest bucket in memory and writing closed or older buckets as serialized records to a
 * StoredData. create wires an InternalDA to an actor that runs each mutating call one at a time,
 * while getCurrent and the range reads go straight to InternalDA and the store. Each incoming
 * sample first gets a total object 0 from addTotal, then its key is rounded down to a bucket start
 * and merged into the open bucket, a fresh bucket or a stored record. recalculate replays another
 * aggregation's stored buckets through the same path.
 */
package com.brividex.data

import scala.collection.mutable
import scala.concurrent.{Await, Future}
import scala.util.Try

import akka.actor.{Actor, ActorSystem, Props}
import akka.pattern.ask
import akka.util.Timeout
import upickle.default.{write, read}

import com.brividex.webui.shared.Protocol
import com.brividex.data.Store.{DataValues, StoredData}

object TheDataAggregation {
  /**
   * L-types carry raw samples as object id to metric id to value lists; M-types carry aggregated
   * buckets as object id to metric id to DataValue maps.
   */
  type L2 = List[(Int, Double)]
  type L1 = List[(Int, L2)]
  type TL1 = (Long, L1) // timed_l1
  type L0 = List[TL1]
  type DV = Protocol.DataValue
  type M2 = mutable.Map[Int, DV]
  type M1 = mutable.Map[Int, M2]

  /**
   * Extra operations beyond the public trait, used to feed one aggregation from another and to
   * reset or prune its data.
   */
  trait InternalAPI {
    def getRange2(key1: Option[Long], key2: Option[Long]): DataValues
    def thisStore: StoredData
    def recalculate(base: InternalAPI)(implicit timeout: Timeout): Future[Try[Unit]]
    def recalculateBase()(implicit timeout: Timeout): Future[Try[Unit]]
    def clear(): Unit
    def clearSync(metricId: Int)(implicit timeout: Timeout): Unit
  }

  private def now(): Long = System.currentTimeMillis

  /**
   * If no object other than 0 has metrics, the input is returned unchanged, including any object 0
   * it already holds. Example: objects 1 and 2 both with metric 5 at 2.0 and 3.0 give a prepended
   * (0, [(5, 5.0)]).
   */
  def addTotal(data: Protocol.InputRawSingle): Protocol.InputRawSingle = {
    val (key, objs) = data
    val res: mutable.Map[Int, Double] = mutable.Map()
    // sum every metric over all objects except the total object (id 0)
    for ((obj, metrics) <- objs if obj != 0; (metric, value) <- metrics) {
      res += (metric -> (res.getOrElse(metric, 0.0) + value))
    }
    // A non-empty total replaces any incoming object 0 instead of being added to it.
    if (!res.isEmpty) {
      (key, (0, res.toList) :: objs.filterNot(_._1 == 0))
    }
    else {
      data
    }
  }

  def create(step: Long, sd: StoredData)(implicit system: ActorSystem): TheDataAggregation with InternalAPI = {
    val internalAD = new InternalDA(step, sd)
    // The actor serializes every write to InternalDA, so current and the store are only changed by
    // one message at a time.
    val aggActor = system.actorOf(Props(new Actor {
      var inError = false
      def receive = {
        case AddData(data) => internalAD.addData(data)
        // WN messages reply with the Try so callers can await failures, while AddData and Clear
        // give no reply.
        case AddDataWN(data) => sender ! Try(internalAD.addData(data))
        case AddDataBaseWN(data) => sender ! Try(internalAD.addDataBase(data))
        case Recalculate(source) => sender ! Try(internalAD.recalculate(source))
        case RecalculateBase => sender ! Try(internalAD.recalculateBase())
        case Clear => internalAD.clear()
        case ClearSync(metricId) => sender ! Try(internalAD.clear(metricId))
      }
    }))

    new TheDataAggregation with InternalAPI {
      def addData(data: Protocol.InputRawSingle) = aggActor ! AddData(data)
      def addDataWN(data: Protocol.InputRawSingle)(implicit timeout: Timeout) = (aggActor ? AddDataWN(data)).mapTo[Try[Unit]]
      def addDataBaseWN(data: Protocol.InputRawSingle)(implicit timeout: Timeout) = (aggActor ? AddDataBaseWN(data)).mapTo[Try[Unit]]
      // Reads bypass the actor and rely on the volatile current and the store's own access.
      def getCurrent = internalAD.getCurrent
      def getRange(key1: Option[Long], key2: Option[Long]) = internalAD.getRange(key1, key2)

      def getRange2(key1: Option[Long], key2: Option[Long]) = internalAD.getRange2(key1, key2)
      def thisStore = sd
      def recalculate(base: InternalAPI)(implicit timeout: Timeout) = (aggActor ? Recalculate(base)).mapTo[Try[Unit]]
      def recalculateBase()(implicit timeout: Timeout) = (aggActor ? RecalculateBase).mapTo[Try[Unit]]
      def clear() = aggActor ! Clear
      // Blocks the calling thread up to the timeout, and get rethrows any failure caught inside
      // the actor.
      def clearSync(metricId: Int)(implicit timeout: Timeout) = Await.result((aggActor ? ClearSync(metricId)).mapTo[Try[Unit]], timeout.duration).get
    }
  }

  // aggActor API
  sealed private trait DARequest
  private case class AddData(data: Protocol.InputRawSingle) extends DARequest
  private case class AddDataWN(data: Protocol.InputRawSingle) extends DARequest
  private case class AddDataBaseWN(data: Protocol.InputRawSingle) extends DARequest
  private case class Recalculate(source: InternalAPI) extends DARequest
  private case object RecalculateBase
  private case object Clear
  private case class ClearSync(metricId: Int)

  private class InternalDA(step: Long, sd: StoredData) {

    /**
     * Rounds down to the bucket start, e.g. step 60 and key 125 give 120.
     */
    private def keyRound(key: Long) = key / step * step
    /**
     * Holds the newest raw key seen (not rounded) and the open bucket's data; Long.MinValue marks
     * that nothing has arrived yet.
     */
    @volatile private var current: (Long, M1) = (Long.MinValue, mutable.Map())

    /**
     * Builds a deep copy of source before adding, so a map already published in current is never
     * mutated under a concurrent reader.
     */
    private def merge(source: M1, add: L1): M1 = {
      val sourceCopy: M1 = mutable.Map()
      for ((k1, v1) <- source) {
        val cv1: M2 = mutable.Map()
        sourceCopy += (k1 -> cv1)
        for ((k2, v2) <- v1) {
          cv1 += (k2 -> v2)
        }
      }
      for ((k1, v1) <- add) {
        val cv1 = sourceCopy.getOrElseUpdate(k1, mutable.Map())
        for ((k2, v2) <- v1) {
          // A metric missing from the bucket starts from this seed value before the sample is
          // added to it.
          val tv2 = cv1.getOrElse(k2, Protocol.DataValue(0, 0.0, Double.MinValue, Double.MaxValue))
          cv1(k2) = tv2.add(v2)
        }
      }
      sourceCopy
    }

    /**
     * With step 60 and current key 130, key 185 (bucket 180) writes bucket 120 to the store and
     * opens a new bucket, key 150 merges into bucket 120, and key 70 merges into stored bucket 60.
     */
    def addData(data: Protocol.InputRawSingle) = {
      val (newKey, newData) = addTotal(data)
      val newRoundKey = keyRound(newKey)
      val currentRoundKey = keyRound(current._1)
      if (newRoundKey > currentRoundKey) {
        if (current._1 > Long.MinValue) { // we don't want to save "zero time"
          val serializedValue = write((currentRoundKey, asList(current._2)))
          sd.put(currentRoundKey, serializedValue)
        }
        current = (newKey, merge(mutable.Map(), newData))
      }
      else if (newRoundKey == currentRoundKey) {
        current = (newKey, merge(current._2, newData))
      }
      else {
        val (_, oldData) = // same shape as L1, but with DataValue instead of Double
          // A bucket not yet in the store is read as an empty record for that key.
          read[(Long, List[(Int, List[(Int, Protocol.DataValue)])])](sd.getOrElse(newRoundKey, s"""["$newRoundKey",[]]"""))
        val newOldData: List[(Int, List[(Int, Protocol.DataValue)])] = asList(
          merge(asMap(oldData), newData))
        sd.put(newRoundKey, write((newRoundKey, newOldData)))
      }
    }

    def addDataBase(data: Protocol.InputRawSingle) = {
      val (newKey, newData) = addTotal(data)
      val newRoundKey = keyRound(newKey)
      // Each raw value is wrapped as a DataValue so the record has the same shape as merged
      // buckets.
      val dataAsAgg: List[(Int, List[(Int, Protocol.DataValue)])] = newData.map(tl1 => {   // normal "insert" is not aggregated, so we fake that
        (tl1._1, tl1._2.map(tl2 => {
          (tl2._1, Protocol.DataValue(tl2._2))
        }))
      })
      val serializedValue = write((newRoundKey, dataAsAgg))
      // A record of a newer bucket overwrites its stored bucket rather than merging into it, and
      // replaces current with the rounded key.
      if (current._1 < newRoundKey) {
        sd.put(newRoundKey, serializedValue)
        current = (newRoundKey, merge(mutable.Map(), newData))
      }
      else {
        val (_, oldData) =
          read[(Long, List[(Int, List[(Int, Protocol.DataValue)])])](sd.getOrElse(newRoundKey, s"""["$newRoundKey",[]]"""))
        val newOldData: List[(Int, List[(Int, Protocol.DataValue)])] = asList(
          merge(asMap(oldData), newData))
        sd.put(newRoundKey, write((newRoundKey, newOldData)))
      }
    }

    /**
     * Converts the nested maps to the nested list shape that is serialized into the store.
     */
    private def asList(source: M1): List[(Int, List[(Int, Protocol.DataValue)])] =
      source.toList.map(e => (e._1, e._2.toList))

    /**
     * Converts a stored record back into mutable maps; a repeated id keeps its last entry.
     */
    private def asMap(source: List[(Int, List[(Int, Protocol.DataValue)])]): M1 = {
      val sourceCopy: M1 = mutable.Map()
      for ((k1, v1) <- source) {
        val cv1: M2 = mutable.Map()
        sourceCopy += (k1 -> cv1)
        for ((k2, v2) <- v1) {
          cv1 += (k2 -> v2)
        }
      }
      sourceCopy
    }

    def getCurrent = {
      // Reading the volatile field once keeps the key and the map from the same update.
      val currentSnapshot = current
      if (currentSnapshot._1 > Long.MinValue) {
        (currentSnapshot._1, asList(currentSnapshot._2))
      }
      else {
        (Long.MinValue, Nil) // return nothing in case of "zero time" to avoid misinterpretation by client side
      }
    }

    def recalculate(source: InternalAPI) = {
      current = (Long.MinValue, mutable.Map())
      // Replays only the source buckets starting one step after this store's last bucket.
      val lastKey = sd.getLastKey + step
      val serData = source.getRange2(Some(lastKey), None)
      val recalcData = serData.map { tl2 =>
        val key = tl2._1
        val data: L1 = read[(Long, List[(Int, List[(Int, Protocol.DataValue)])])](tl2._2)._2.map { l1 =>
          (l1._1, l1._2.map { l2 =>
            (l2._1, l2._2.sum)
          })
        }
        (key, data)
      }
      recalcData.foreach { data => addData(data) }

      // If the source had nothing to replay, current is moved to lastKey so later data for older
      // buckets goes to the stored-record path.
      if (current._1 == Long.MinValue) {
        current = (lastKey, mutable.Map())
      }
    }

    def recalculateBase() = {
      val lastSavedKey = sd.getLastKey
      // Pins current to the last stored bucket and its data, so older data takes the
      // merge-into-store path.
      current = (lastSavedKey, asMap(read[(Long, List[(Int, List[(Int, Protocol.DataValue)])])](sd.getOrElse(lastSavedKey, s"""["$lastSavedKey",[]]"""))._2))
    }

    def getRange(key1: Option[Long], key2: Option[Long]) = {
      // Only the serialized records are kept, joined by commas without the keys.
      sd.getRange(key1, key2).map(_._2).mkString(",")
    }

    def getRange2(key1: Option[Long], key2: Option[Long]) = {
      sd.getRange(key1, key2)
    }

    def clear() = {
      sd.clear()
      current = (Long.MinValue, mutable.Map())
    }
    def clear(metricId: Int) = {
      // Rewrites each stored record without the metric and deletes records left with no metric in
      // any object.
      sd.iterator.filter(_ != null).foreach { tl2 =>
        val key = tl2._1
        val dataStr = tl2._2
        val (_, data) = read[(Long, List[(Int, List[(Int, Protocol.DataValue)])])](dataStr)
        val dataFiltered = data.map{ tl1 => // (Int, List[(Int, DataValue)])
          (tl1._1, tl1._2.filterNot(_._1 == metricId))
        }
        if ( dataFiltered.exists(!_._2.isEmpty) ) {
          sd.put(key, write((key, dataFiltered)))
        }
        else {
          sd.remove(key)
        }
      }
      // Builds new maps without the metric while keeping the key; objects that lose their last
      // metric stay as empty entries.
      current = (current._1, current._2.map { case (obj, metrics) => (obj, metrics - metricId) }) // clear current
    }
  }
}

/**
 * Public face of an aggregation as returned by create: adding samples, reading the open bucket and
 * reading stored buckets as text.
 */
trait TheDataAggregation {
  def addData(data: Protocol.InputRawSingle)
  def addDataWN(data: Protocol.InputRawSingle)(implicit timeout: Timeout): Future[Try[Unit]]
  def addDataBaseWN(data: Protocol.InputRawSingle)(implicit timeout: Timeout): Future[Try[Unit]]
  def getCurrent: (Long, Protocol.InputRawAgg)
  def getRange(key1: Option[Long], key2: Option[Long]): String
}
