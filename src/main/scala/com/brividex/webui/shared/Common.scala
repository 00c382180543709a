/*
 * Defines the shared catalogue of chart domains, metrics and chart styles, plus small case classes
 * for transactions and queries. Each domain's zoom factors come from scales, which keeps only
 * those standard STEPS that are whole multiples of the domain's base step. The domains map pairs
 * each domain with its metrics, minus the filtered ones, while the lookups by name and id still
 * hold all four domains.
 */
package com.brividex.webui.shared

/**
 * Common case classes, constants and helper objects
 */
object Common {
  val UIversion = "1.087"
  val DATASIZE = 3000
  /**
   * Step sizes in milliseconds, from one second up to one day, in ascending order.
   */
  val STEPS = Seq(1, 2, 4, 5, 10, 30, 60, 120, 300, 600, 1800, 3600, 7200, 21600, 43200, 86400).map(_ * 1000L)
  val MAX_STEP = STEPS.max
  /**
   * 30 times the largest step: 30 * 86400000 = 2592000000 ms.
   */
  val PARTITION_STEP = 30 * MAX_STEP
  /**
   * Yields each larger step divided by step0, skipping the listed steps. For example,
   * scales(2000)() gives 2, 5, 15, 30 and so on, since 5000 is not a multiple of 2000 and is
   * dropped.
   */
  def scales(step0: Long)(skip: Long*) = STEPS.filter(step => step > step0 && (step % step0) == 0 && !(skip contains step)).map(step => (step / step0).toInt)

  case class Domain(id: Int, step: Long, scales: Seq[Int], datasize: Int, name: String, displayName: String, split: Boolean)
  case class Metric(id: Int, yformat: Int, name: String, displayName: String, yName: String, metricChart: MetricChart)

  case class MetricChart(sortable: Boolean, stacked: Boolean, name: String)

  val lineChart = MetricChart(sortable = false, stacked = false, "lineChart")
  val stackedAreaChart = MetricChart(sortable = true, stacked = true, "stackedAreaChart")
  val layeredAreaChart = MetricChart(sortable = true, stacked = false, "layeredAreaChart")

  val charts = Seq(lineChart, stackedAreaChart, layeredAreaChart)
  /**
   * Chart names are distinct, so no entry overwrites another.
   */
  val chartByName = charts.map(c => (c.name, c)).toMap

  object Domains {
    val yarn = Domain(1, 2 * 1000, scales(2000)(), DATASIZE, "yarn", "YARN", split = false)
    /**
     * The 4000 ms step is skipped, so the factor 4 is missing and the scales run 2, 5, 10 and so
     * on.
     */
    val forex = Domain(2, 1 * 1000, scales(1000)(4000), DATASIZE, "forex", "FOREX", split = false)
    val linux = Domain(3, 10 * 60 * 1000, scales(10 * 60 * 1000)(), DATASIZE, "linux", "LINUX", split = false)
    val oracle = Domain(4, 10 * 1000, scales(10 * 1000)(), DATASIZE, "oracle", "ORACLE", split = true)
  }

  object Metrics {
    //id, yformat, name, displayName, yName, chart
    val queueAllocatedVCores = Metric(2, 0, "queueAllocatedVCores", "Pool vCores", "vCores", stackedAreaChart)
    val queueAllocatedMB = Metric(3, 1, "queueAllocatedMB", "Pool Memory", "memory", stackedAreaChart)
    val queueAllAllocatedVCores = Metric(4, 0, "queueAllAllocatedVCores", "Subpool vCores", "vCores", stackedAreaChart)
    val queueAllAllocatedMB = Metric(5, 1, "queueAllAllocatedMB", "Subpool Memory", "memory", stackedAreaChart)
    val statesCount = Metric(1, 0, "statesCount", "State", "count", stackedAreaChart)
    val queueStates = Metric(6, 0, "queueStates", "State by Pool", "count", stackedAreaChart)
    val queueAllStates = Metric(7, 0, "queueAllStates", "State by Subpool", "count", stackedAreaChart)
    /**
     * Metric ids repeat across domains, with eurusd and statesCount both at 1, so an id only
     * identifies a metric within its domain.
     */
    val eurusd = Metric(1, 2, "eurusd", "EURUSD", "ratio", lineChart)
    val usdcad = Metric(2, 2, "usdcad", "USDCAD", "ratio", layeredAreaChart)
    val sar = Metric(1, 3, "sar", "SAR", "pct", layeredAreaChart)
  }

  // domains listed here are left out of `domains` together with their charts
  private val domFilter = Seq(Domains.yarn, Domains.forex, Domains.linux)

  /**
   * Removing the domFilter keys leaves only oracle here, with an empty metric list.
   */
  val domains = Map(
    Domains.yarn -> Seq(
      Metrics.queueAllocatedVCores,
      Metrics.queueAllocatedMB,
      Metrics.queueAllAllocatedVCores,
      Metrics.queueAllAllocatedMB,
      Metrics.statesCount,
      Metrics.queueStates,
      Metrics.queueAllStates),
    Domains.forex -> Seq(
      Metrics.eurusd,
      Metrics.usdcad
    ),
    Domains.linux -> Seq(
      Metrics.sar
    ),
    Domains.oracle -> Seq(
    )) -- domFilter

  /**
   * Built from all four domains, so filtered domains can still be found by name or id.
   */
  val domainsByName = Seq(Domains.yarn, Domains.forex, Domains.linux, Domains.oracle).map(d => (d.name, d)).toMap
  val domainsById = Seq(Domains.yarn, Domains.forex, Domains.linux, Domains.oracle).map(d => (d.id, d)).toMap

  case class TXID(uniqName: String, tmsp: Long, seqno: Int)

  /**
   * Sentinel transaction with a zero timestamp and a zero sequence number.
   */
  val initTXID = TXID("init", 0L, 0)

  case class Query(id: Int, metricName: String, queryText: String, chartType: MetricChart, frequency: Int)
  /**
   * The cleared flag defaults to false, so callers set it only when they need to.
   */
  case class QueryStatus(id: Int, count: Int, loaded: Boolean, error: Option[String], cleared: Boolean = false)

}
