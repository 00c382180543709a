/*
 * Checks two ways history enters a domain: CSVLoader2 reading a ';' separated file row by row, and
 * Migrate rebuilding records of an older layout. Both tests read back the scale 1 aggregate
 * through stored, which turns object ids into names and each value into its sum.
 */
package com.brividex

import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test
import upickle.default._

import com.brividex.TestKit._
import com.brividex.data.{DataSets, Migrate}
import com.brividex.webui.shared.Common.{Domains, Metrics}
import com.brividex.webui.shared.Protocol._

class LoadersTest {
  /**
   * JUnit makes a new instance for each test, so each test gets its own temp store.
   */
  val store = newStore()

  def stored(dataSets: DataSets) = {
    val ds = dataSets.dss.values.head
    read[List[(Long, InputRawAgg)]]("[" + ds.theData.aggregates(1).getRange(None, None) + "]").map { case (key, objs) =>
      (key, objs.map { case (id, metrics) => (ds.theObjects.get(id).name, metrics.map(m => (m._1, m._2.sum))) }.toMap)
    }
  }

  /**
   * The "not a time" row fails to parse and is skipped. 00:05 falls in the 600 s bucket of 00:00,
   * so %user sums 5.5 + 1.5 to 7.0 and %idle 92.5 + 97.5 to 190.0; the total adds all objects,
   * 200.0 in that bucket.
   */
  @Test def sarFilesAreLoadedRowByRow(): Unit = {
    val dataSets = DataSets(Seq(Domains.linux), store)
    ready(dataSets.isReady)
    val ds = dataSets.dss(Domains.linux)
    val folder = Files.createTempDirectory("sar")
    Files.write(folder.resolve("sar1.csv"), java.util.Arrays.asList(
      "# hostname;interval;timestamp;CPU;%user;%system;%idle",
      "host;600;2026-12-01 00:00:00 UTC;-1;5.5;2.0;92.5",
      "host;600;not a time;-1;1.0;1.0;98.0",
      "host;600;2026-12-01 00:05:00;-1;1.5;1.0;97.5", // in the bucket of 00:00
      "host;600;2026-12-01 00:10:00;-1;6.0;3.0;91.0"))
    new connectors.CSVLoader2(folder.toString, Metrics.sar, Seq("%user", "%system", "%idle").map(ds.theObjects.checkObject(_, Long.MaxValue)), ds)
    val t0 = java.time.Instant.parse("2026-12-01T00:00:00Z").toEpochMilli
    assertEquals(List(
      t0 -> Map("total" -> List(1 -> 200.0), "%user" -> List(1 -> 7.0), "%system" -> List(1 -> 3.0), "%idle" -> List(1 -> 190.0)),
      t0 + 600000 -> Map("total" -> List(1 -> 100.0), "%user" -> List(1 -> 6.0), "%system" -> List(1 -> 3.0), "%idle" -> List(1 -> 91.0))), stored(dataSets))
  }

  /**
   * Keys 10001 and 14001 become 10000 and 14000; object 99 is unknown and dropped, so the totals
   * equal a's values. a must have id 1 before Migrate runs, since the old records name objects by
   * id.
   */
  @Test def migrationRebuildsTheHistoryInTheCurrentLayout(): Unit = {
    // an older layout: keys off the step, no total object, an object that is no longer known
    val base = store.createOrOpen(Domains.yarn.name, Domains.yarn.step, 1)
    base.put(10001, write((10001L, List((1, List((1, DataValue(5.0)))), (99, List((1, DataValue(7.0))))))))
    base.put(14001, write((14001L, List((1, List((1, DataValue(6.0))))))))
    val dataSets = DataSets(Seq(Domains.yarn), store)
    ready(dataSets.isReady)
    val ds = dataSets.dss(Domains.yarn)
    assertEquals(1, ds.theObjects.checkObject("a", 1).id)
    Migrate.run(system, ds.theData, ds.theObjects)
    assertEquals(List(10000L -> Map("total" -> List(1 -> 5.0), "a" -> List(1 -> 5.0)), 14000L -> Map("total" -> List(1 -> 6.0), "a" -> List(1 -> 6.0))), stored(dataSets))
    // the bucket of 10 s holds both
    assertEquals(List((0, List((1, DataValue(2, 11.0, 6.0, 5.0)))), (1, List((1, DataValue(2, 11.0, 6.0, 5.0))))),
      ds.theData.aggregates(5).getCurrent._2.sortBy(_._1))
  }
}
