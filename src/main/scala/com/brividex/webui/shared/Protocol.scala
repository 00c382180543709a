/*
 * Declares the case classes and type aliases for two sealed message families, WSMessage and
 * AjaxMessage. Data messages carry lists of Long keys paired with per-object Int-keyed values,
 * either raw Doubles or DataValue aggregates, plus object tuples. History requests carry a list of
 * (Long, Long) intervals, and the matching result types repeat the request's ids and scale
 * alongside the data.
 */
package com.brividex.webui.shared

import com.brividex.webui.shared.Common.{Query, QueryStatus, TXID}

object Protocol {

  case class WSOpen(name: String, hist: Seq[(Int, Long)])

  object WSOpen {
    /**
     * Zero-argument factory giving the fixed name "test" and an empty history list.
     */
    def apply(): WSOpen = WSOpen("test", Seq.empty[(Int, Long)])
  }

  /**
   * Being sealed, every WSMessage subtype is declared in this file, so the compiler can check
   * matches on it for exhaustiveness.
   */
  sealed trait WSMessage

  case class WSConnectionConfirmation(name: String) extends WSMessage

  type InputRawMetrics = List[(Int, Double)]
  type InputRawObjects = List[(Int, InputRawMetrics)]
  type InputRawSingle = (Long, InputRawObjects)
  /**
   * Fully expanded, InputRaw is List[(Long, List[(Int, List[(Int, Double)])])].
   */
  type InputRaw = List[InputRawSingle]

  type InputRawAgg = List[(Int, List[(Int, DataValue)])]
  type InputRawAggs = List[(Long, InputRawAgg)]
  type InputObjects = List[(Int, String, String, Long)]

  type InputSplitRawObjects = List[(Int, Double)]
  type InputSplitRawSingle = (Long, InputSplitRawObjects)
  type InputSplitRaw = List[InputSplitRawSingle]

  /**
   * Accumulates count, sum, maximum and minimum; for example, DataValue(2.0).add(5.0) gives cnt 2,
   * sum 7.0, max 5.0, min 2.0.
   */
  case class DataValue(cnt: Int, sum: Double, max: Double, min: Double) {
    def add(value: Double) = DataValue(cnt + 1, sum + value, max.max(value), min.min(value))

    /**
     * Merging adds counts and sums and keeps the wider extremes, so the result does not depend on
     * the order of merging.
     */
    def add(that: DataValue) = DataValue(cnt + that.cnt, sum + that.sum, max.max(that.max), min.min(that.min))
  }

  object DataValue {
    def apply(d: Double): DataValue = DataValue(1, d, d, d)

    def zero = DataValue(0, 0, 0, 0)
  }

  case class WSData(domid: Int, data: InputRaw, objects: InputObjects) extends WSMessage

  case class WSDirect(domid: Int, data: List[(Long, InputRawAggs)], objects: InputObjects) extends WSMessage

  case class WSDirectSplit(domId: Int, metricId: Int, data: List[(Long, List[(Long, List[(Int, DataValue)])])], objects: InputObjects) extends WSMessage

  case class WSHistRequest(domid: Int, id: Int, scale: Int, intervals: List[(Long, Long)]) extends WSMessage

  case class WSHistRequestSplit(domId: Int, metricId: Int, id: Int, scale: Int, intervals: List[(Long, Long)]) extends WSMessage

  case class WSHistResults(domid: Int, id: Int, scale: Int, data: List[(Long, InputRawAgg)]) extends WSMessage

  case class WSHistResultsSplit(domId: Int, metricId: Int, id: Int, scale: Int, data: List[(Long, List[(Int, DataValue)])]) extends WSMessage

  case class WSKeepAlive(tmsp: Long) extends WSMessage

  case class WSNothing() extends WSMessage

  case class WSQueries(queries: List[(Query, QueryStatus)]) extends WSMessage

  case class WSQuery(txid: TXID, query: Query, clear: Boolean) extends WSMessage

  case class WSQueryRefresh(query: Query, clear: Boolean) extends WSMessage

  case class WSQueryStatus(id: Int, qs: QueryStatus) extends WSMessage

  case class WSReady(name: String) extends WSMessage

  case class WSRemoveQuery(txid: TXID, id: Int) extends WSMessage

  case class WSTextMessage(message: String) extends WSMessage

  case class WSUpdateColor(name: String, objs: List[DataObject]) extends WSMessage

  case class DataObject(domainId: Int, optMetricId: Option[Int], objectId: Int, color: String)

  case class WSVerifyVersion(version: String) extends WSMessage


  /* Ajax messages  */
  sealed trait AjaxMessage

  case class AjaxTextMessage(message: String) extends AjaxMessage

}
