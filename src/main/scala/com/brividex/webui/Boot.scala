/*
 * Starts the web UI server: it builds an Akka actor system, reads the interface, port, optional
 * YARN resource manager hosts and feature flags from the config, then opens full and split data
 * sets on the MapDB store. Once both data set collections report ready, it runs the enabled
 * maintenance jobs, builds the query layer, the websocket keeper and the web service, optionally
 * starts YARN REST polling, and binds HTTP. If readiness or binding fails, it closes the store and
 * terminates the actor system.
 */
package com.brividex
package webui

import akka.http.scaladsl.Http

import scala.util.{Failure, Success, Try}

object Boot extends App {
  implicit val system = akka.actor.ActorSystem()
  implicit val materializer = akka.stream.ActorMaterializer()
  import system.dispatcher

  val config = system.settings.config

  val interface = config.getString("app.interface")
  val port = config.getInt("app.port")
  /**
   * A missing key gives Nil, which later turns YARN polling off.
   */
  val yarnRMHosts = if(config.hasPath("app.yarnRMHosts")) scala.collection.JavaConversions.asScalaBuffer(config.getStringList("app.yarnRMHosts")).toList else Nil

  // Optional feature flags, all off unless set in the config
  val aggCheck = config.hasPath("app.aggCheck") && config.getBoolean("app.aggCheck")
  val baseCheck = config.hasPath("app.baseCheck") && config.getBoolean("app.baseCheck")
  val totalsCheck = config.hasPath("app.totalsCheck") && config.getBoolean("app.totalsCheck")
  val objectsCheck = config.hasPath("app.objectsCheck") && config.getBoolean("app.objectsCheck")
  val shuffleColors = config.hasPath("app.shuffleColors") && config.getBoolean("app.shuffleColors")
  val migrate = config.hasPath("app.migrate") && config.getBoolean("app.migrate")
  val loadCSV = config.hasPath("app.loadCSV") && config.getBoolean("app.loadCSV")
  /**
   * Option(hasPath).filter(identity) is Some only when an app.oracle section exists, so its
   * sub-config is read only then.
   */
  val optOraDS = Option(config.hasPath("app.oracle")).filter(identity).map(b => com.brividex.oracle.Simple.DataSource(config.getConfig("app.oracle")))

  val storeMaker = data.MapDBStore
  storeMaker.check()
  val dataSets = data.DataSets(shared.Common.domains.keys, storeMaker)
  val dataSetsSplit = data.DataSetsSplit(shared.Common.domains.keys, storeMaker)
  // Future.sequence fails if either readiness future fails, which sends control to the Failure
  // branch below.
  scala.concurrent.Future.sequence(Seq(dataSets.isReady, dataSetsSplit.isReady))
    .onComplete {
      case Success(res) =>

        if(loadCSV) {
          val basePath = "C:\\Users\\devuser\\workspace\\WebUIv2\\backend\\backup\\sar"
          val ds = dataSets.dss(shared.Common.Domains.linux)
          // Each column name goes through checkObject on the linux domain's objects before the
          // loader is built, and the loader instance is not kept.
          new connectors.CSVLoader2(basePath, shared.Common.Metrics.sar, Seq("%user", "%nice", "%system", "%iowait", "%steal", "%idle", "%Active_sessions").map(ds.theObjects.checkObject(_, Long.MaxValue)), ds)
        }

        if(migrate) {
          val ds = dataSets.dss(shared.Common.Domains.yarn)
          data.Migrate.run(system, ds.theData, ds.theObjects)
        }

        // The enabled checks run in this order, base, agg, totals, objects, then color shuffling,
        // all on the full data sets.
        if(baseCheck) {
          dataSets.baseCheck()
        }

        if(aggCheck) {
          dataSets.aggCheck()
        }

        if(totalsCheck) {
          dataSets.totalsCheck()
        }

        if(objectsCheck) {
          dataSets.objectsCheck()
        }

        if(shuffleColors) {
          dataSets.shuffleColors()
        }

        // Queries read the oracle domain from the split data sets, not the full ones, plus the
        // optional Oracle data source.
        val theQueries = data.TheQueries(system, storeMaker, dataSetsSplit.dss(shared.Common.Domains.oracle), optOraDS)

        val wsKeeper = WsKeeper.create(system, dataSets, dataSetsSplit, theQueries)

        val service = new Webservice(wsKeeper)

        // Polling needs configured hosts and a yarn domain, and dss(yarn) is read only after
        // contains confirms it.
        if(yarnRMHosts.nonEmpty && dataSets.dss.contains(shared.Common.Domains.yarn)) {
          val yarnRestReader = com.brividex.yarnchecker.YarnRestReader(com.brividex.yarnchecker.YarnRestReaderConfig(yarnRMHosts))
          new com.brividex.yarnchecker.RestReaderJob(system, yarnRestReader, wsKeeper, dataSets.dss(shared.Common.Domains.yarn))
        }

        val binding = Http().bindAndHandle(service.route, interface, port)

        binding.onComplete {
          case Success(b) =>
            val localAddress = b.localAddress
            println(s"Server is listening on ${localAddress.getHostName}:${localAddress.getPort}")
          case Failure(e) =>
            println(s"Binding failed with ${e.getMessage}")
            // Try drops any close error so terminate still runs.
            Try(storeMaker.close())
            system.terminate()
        }
      case Failure(ex) =>
        println(s"TheData failed with ${ex.getMessage}")
        Try(storeMaker.close())
        system.terminate()
    }

}
