package com.brividex

import java.io.File
import java.net.{URI, URLEncoder}
import java.net.http.{HttpClient, WebSocket}
import java.nio.file.Files
import java.util.concurrent.{CompletionStage, LinkedBlockingQueue, TimeUnit}

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.reflect.ClassTag

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.stream.ActorMaterializer
import org.junit.Assert.fail
import upickle.default._

import com.brividex.data.MapDBStore
import com.brividex.webui.{Webservice, WsKeeper}
import com.brividex.webui.shared.Protocol._

/** What the tests share: one actor system, stores in temp files, the server and a WebSocket client. */
object TestKit {
  // Common is initialised before Common.Domains, as Boot does; the other order fails in Common's init
  com.brividex.webui.shared.Common.domains

  implicit lazy val system: ActorSystem = ActorSystem("test")
  implicit lazy val materializer: ActorMaterializer = ActorMaterializer()
  implicit def executionContext = system.dispatcher
  implicit val timeout = akka.util.Timeout(30.seconds)

  def newStore(): MapDBStore = new MapDBStore(new File(Files.createTempDirectory("webui").toFile, "test.db"))

  def ready[T](future: scala.concurrent.Future[T]): T = Await.result(future, 30.seconds)

  def eventually(what: String)(condition: => Boolean): Unit = {
    val end = System.currentTimeMillis + 20000
    while (!condition) {
      if (System.currentTimeMillis > end) fail(s"timed out waiting for $what")
      Thread.sleep(50)
    }
  }

  /** Binds the service on a free port as Boot binds it, and gives the port. */
  def serve(wsKeeper: WsKeeper): Int =
    ready(Http().bindAndHandle(new Webservice(wsKeeper).route, "127.0.0.1", 0)).localAddress.getPort

  class WsClient(port: Int, open: WSOpen) {
    val received = new LinkedBlockingQueue[WSMessage]()
    private val text = new StringBuilder
    private val ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(
      URI.create(s"ws://127.0.0.1:$port/chat?req=" + URLEncoder.encode(write(open), "UTF-8")),
      new WebSocket.Listener {
        override def onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage[_] = {
          text.append(data)
          if (last) {
            received.put(read[WSMessage](text.toString))
            text.clear()
          }
          ws.request(1)
          null
        }
      }).join()

    def sendText(frame: String): Unit = ws.sendText(frame, true).join()
    def send(msg: WSMessage): Unit = sendText(write(msg))

    def next(): WSMessage = Option(received.poll(20, TimeUnit.SECONDS)).getOrElse(fail("no message").asInstanceOf[Nothing])

    /** The next message of type T that passes the check, skipping the others. */
    def nextOf[T <: WSMessage: ClassTag](check: T => Boolean = (_: T) => true): T = next() match {
      case msg: T if check(msg) => msg
      case _ => nextOf[T](check)
    }
  }
}
