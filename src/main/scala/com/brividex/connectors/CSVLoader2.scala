package com.brividex.connectors

import java.io.File
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

import scala.concurrent.{Await, Future}
import scala.concurrent.duration._
import scala.io.Source
import scala.util.{Failure, Success, Try}

import akka.util.Timeout

import com.brividex.data.DataSet
import com.brividex.data.Store.StoredObj
import com.brividex.webui.shared.Common.Metric

/**
 * Loads, when constructed, every file of the folder basePath, by name, into ds.theData: files as
 * `sadf -d` writes them, ';' between fields, a header line naming the columns, "timestamp" in UTC.
 * Each column named like one of the objects holds that object's value of the metric.
 */
class CSVLoader2(basePath: String, metric: Metric, objects: Seq[StoredObj], ds: DataSet) {
  import scala.concurrent.ExecutionContext.Implicits.global
  implicit val timeout = Timeout(200.seconds)

  val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

  def parseTime(text: String): Long =
    LocalDateTime.parse(text.trim.stripSuffix(" UTC"), timeFormat).toInstant(ZoneOffset.UTC).toEpochMilli

  def load(file: File): Unit = {
    val source = Source.fromFile(file)
    val lines = try source.getLines().toList finally source.close()
    val header = lines.headOption.toList.flatMap(_.split(';').map(_.stripPrefix("#").trim))
    val timeColumn = header.indexOf("timestamp")
    val columns = objects.map(obj => (obj, header.indexOf(obj.name))).filter(_._2 >= 0)
    var skipped = 0
    val loaded = lines.drop(1).filter(_.trim.nonEmpty).flatMap { line =>
      val fields = line.split(';')
      Try((parseTime(fields(timeColumn)), columns.map { case (obj, i) => (obj.id, List((metric.id, fields(i).trim.toDouble))) }.toList)) match {
        case Success(record) => Some(ds.theData.addDataWN(record))
        case Failure(_) =>
          skipped += 1
          None
      }
    }
    Await.result(Future.sequence(loaded), timeout.duration).flatten.foreach(throw _)
    println(s"CSVLoader2 ${file.getName}: loaded ${loaded.size} rows, skipped $skipped")
  }

  Option(new File(basePath).listFiles).toList.flatten.filter(_.isFile).sortBy(_.getName).foreach(load)
}
