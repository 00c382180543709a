/*
 * Serves the web front end over HTTP and WebSocket: GET routes return an HTML skeleton, the
 * launcher script, one compiled frontend bundle and static library files, while a POST endpoint
 * answers ajax messages. The bundle is chosen once, at construction, by comparing resource
 * modification times. The chat route parses an optional WSOpen from the query string and pipes
 * text frames through the WsKeeper's flow, logging stream failures.
 */
package com.brividex.webui

import java.io.{File, FileNotFoundException}

import akka.http.scaladsl.model.ws.{Message, TextMessage}
import akka.http.scaladsl.server.Directives
import akka.stream.scaladsl.Flow
import akka.stream.stage.{Context, DownstreamDirective, PushStage, TerminationDirective}
import scala.util.{Failure, Success, Try}
import akka.http.scaladsl.model.{ContentTypes, HttpEntity}
import upickle.default._
import com.brividex.webui.shared.Protocol._

class Webservice(wsKeeper: WsKeeper) extends Directives {
  val fastOptName = "frontend-fastopt.js"
  val fullOptName = "frontend-opt.js"
  /**
   * A resource missing from the classpath gives None, so it drops out of the choice below.
   */
  val fastOptLM = Option(getClass.getClassLoader.getResource(fastOptName))
    .map(res => new File(res.getPath).lastModified)
  val fullOptLM = Option(getClass.getClassLoader.getResource(fullOptName))
    .map(res => new File(res.getPath).lastModified)

  /**
   * Serves the newer bundle: fastopt at 200 and opt at 100 picks fastopt, and equal times pick
   * opt; with neither present construction fails.
   */
  val optName = (fastOptLM, fullOptLM) match {
    case (None, None) => throw new FileNotFoundException("Frontend JS resource not found!")
    case (Some(x), None) => fastOptName
    case (None, Some(x)) => fullOptName
    case (Some(x), Some(y)) =>
      if (x > y)
        fastOptName
      else
        fullOptName
  }
  println("Frontend source is " + optName)

  def route =
    get {
      pathSingleSlash {
        complete(HttpEntity(ContentTypes.`text/html(UTF-8)`, "<!DOCTYPE html>" + Page.skeleton.render))
      } ~
        path("launcher.js") {
          getFromResource("frontend-launcher.js")
        } ~
        path("opt.js") {
          getFromResource(optName)
        } ~
        path ("chat") {
          parameters('req.?) { (req) =>
            handleWebSocketMessages(websocketChatFlow(req))
          }
        } ~
        pathPrefix("lib") {
          getFromResourceDirectory("lib")
        }
    } ~
    post {
      path("ajax" / "messages") {
        decodeRequest {
          entity(as[String]) { e =>
            complete(ajaxHandler(e))
          }
        }
      }
    }

  def websocketChatFlow(req: Option[String]): Flow[Message, Message, Any] = {

    // A missing or unparseable req falls back to a default WSOpen instead of refusing the socket.
    val parsedReq: WSOpen = req.flatMap { strReq =>
      Try(read[WSOpen](strReq)) match {
        case Success(openMsg) => Some(openMsg)
        case Failure(ex) =>
          println(s"Can't parse req=${req}, ex=${ex}")
          None
      }
    }.getOrElse(WSOpen())

    Flow[Message]
      .collect { case TextMessage.Strict(msg) => msg } // unpack incoming WS text messages...
      .via(wsKeeper.wsFlow(parsedReq)) // ... and route them through the keeper's flow ...
      .via(reportErrorsFlow) // ... then log any processing errors on stdout
  }

  def reportErrorsFlow[T]: Flow[T, T, Any] =
    Flow[T]
      .transform(() => new PushStage[T, T] {
        def onPush(elem: T, ctx: Context[T]): DownstreamDirective = ctx.push(elem)

    override def onUpstreamFailure(cause: Throwable, ctx: Context[T]): TerminationDirective = {
      println(s"WS stream failed with $cause")
      super.onUpstreamFailure(cause, ctx)
    }
  })

  def ajaxHandler(e: String): String = {
    val resp = read[AjaxMessage](e) match {
      case msg: AjaxMessage => s"Successfully got ajax: ${msg}"
      case _ => s"Got unknown ajax messaged [${e}]"
    }
    println(s"ajaxHandler: ${resp}")
    // The reply is the summary text wrapped in an AjaxTextMessage and serialized with upickle.
    write(AjaxTextMessage(resp))
  }
}
