/*
 * Builds per-domain data and object stores through a StoreMaker, putting non-split domains in
 * DataSets and split ones in DataSetsSplit. Each collection offers one future for the readiness of
 * all its data, and DataSets also fans check and color-shuffle calls out to every domain.
 */
package com.brividex.data

import com.brividex.data.Store._
import akka.actor._
import scala.concurrent.{ExecutionContext, Future}
import com.brividex.webui.shared.Common.Domain

case class DataSets(dss: Map[Domain, DataSet])(implicit system: ActorSystem, executionContext: ExecutionContext) {
  /**
   * Built once at construction: it succeeds when all domains' data are ready, fails if any fails,
   * and succeeds at once when the map is empty.
   */
  val isReady = Future.sequence(dss.values.map(d => d.theData.isReady))

  def baseCheck() = dss.values.foreach(_.theData.baseCheck())
  def aggCheck() = dss.values.foreach(_.theData.aggCheck())
  def totalsCheck() = dss.values.foreach(_.theData.totalsCheck())
  def objectsCheck() = dss.values.foreach(ds => ds.theObjects.objectsCheck(ds.theData))

  def shuffleColors(): Unit = dss.values.foreach(_.theObjects.shuffleColors())
}

case class DataSet(dom: Domain, theData: TheData, theObjects: TheObjects)

object DataSets {
  def apply(doms: Iterable[Domain], sm: StoreMaker)(implicit system: ActorSystem, executionContext: ExecutionContext): DataSets = {
    // A repeated domain keeps only its last entry in the map.
    new DataSets(doms.filterNot(_.split).map(dom => {
      dom -> new DataSet(dom, new TheData(dom, sm), new TheObjects(dom, sm))
    }).toMap)
  }
}

case class DataSetSplit(dom: Domain, theDataSplit: TheDataSplit, theObjects: TheObjects)

case class DataSetsSplit(dss: Map[Domain, DataSetSplit])(implicit system: ActorSystem, executionContext: ExecutionContext) {
  val isReady = Future.sequence(dss.values.map(d => d.theDataSplit.isReady))
}

object DataSetsSplit {
  def apply(doms: Iterable[Domain], sm: StoreMaker)(implicit system: ActorSystem, executionContext: ExecutionContext): DataSetsSplit = {
    // Keeps only split domains, mirroring DataSets.apply.
    new DataSetsSplit(doms.filter(_.split).map(dom => {
      dom -> new DataSetSplit(dom, new TheDataSplit(dom, sm), new TheObjects(dom, sm))
    }).toMap)
  }
}
