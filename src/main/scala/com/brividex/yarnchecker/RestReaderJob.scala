package com.brividex.yarnchecker

import akka.actor.ActorSystem
import akka.util.Timeout
import com.brividex.data.DataSet
import com.brividex.webui.WsKeeper

import scala.concurrent.duration._

class RestReaderJob(system: ActorSystem, yarnRestReader: YarnRestReader, wsKeeper : WsKeeper, ds : DataSet) {

  val step = ds.theData.step
  /**
   * The ask timeout equals one step in milliseconds; a step of 5000 gives 5 seconds.
   */
  implicit val timeout = Timeout(step millis)
  var errCnt = 0L

  import system.dispatcher

  var schedulerPrevTime = 0L
  var schedulerPrevTmsp = 0L
  var responsePrevTmsp = 0L

}
