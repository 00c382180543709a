/*
 * Writes a yarn base history with known faults into a fresh store, starts the domain on it and
 * runs the startup checks one at a time, asserting after each what it mended. Records go straight
 * into the scale 1 map as (key, [(object, [(metric 1, value)])]); stored reads one key of an
 * aggregate back as object id to metric 1's value.
 */
package com.brividex.data

import org.junit.Assert._
import org.junit.Test
import upickle.default._

import com.brividex.TestKit._
import com.brividex.webui.shared.Common.Domains
import com.brividex.webui.shared.Protocol._

class StartupChecksTest {
  @Test def theChecksMendTheStoredRecordsInBootsOrder(): Unit = {
    val store = newStore()
    val t0 = 20000 * 86400000L // a bucket key of every scale
    val base = store.createOrOpen(Domains.yarn.name, Domains.yarn.step, 1)
    def put(offset: Long, objs: (Int, DataValue)*) = base.put(t0 + offset, write((t0 + offset, objs.toList.map { case (obj, v) => (obj, List((1, v))) })))
    put(10000, 0 -> DataValue(5), 1 -> DataValue(1, 5, 7, 3)) // sum apart from min and max
    put(12000, 0 -> DataValue(6), 1 -> DataValue(6))
    put(16000, 0 -> DataValue(4), 1 -> DataValue(4)) // 14000 is missing
    put(18000, 0 -> DataValue(9), 1 -> DataValue(2), 2 -> DataValue(3)) // the total should be 5
    put(20000, 0 -> DataValue(1), 2 -> DataValue(1))
    put(22000, 0 -> DataValue(2, 13, 8, 5), 1 -> DataValue(2, 10, 5, 5), 2 -> DataValue(3)) // a counted twice, b once
    put(26000, 0 -> DataValue(1), 1 -> DataValue(1)) // 24000 is free for half of a
    val dataSets = DataSets(Seq(Domains.yarn), store)
    ready(dataSets.isReady)
    val ds = dataSets.dss(Domains.yarn)
    // a gets id 1 with the time of its first record and b id 2 with a time far ahead; objectsCheck
    // later leaves a at 10000 and brings b to 22000.
    assertEquals((1, 2), (ds.theObjects.checkObject("a", t0 + 10000).id, ds.theObjects.checkObject("b", Long.MaxValue / 2).id))
    ds.theObjects.so.forceUpdate(ds.theObjects.get(1).copy(color = "#000000"))
    def stored(scale: Int, offset: Long) = read[List[(Long, InputRawAgg)]]("[" + ds.theData.aggregates(scale).getRange(None, None) + "]")
      .toMap.apply(t0 + offset).map { case (obj, metrics) => (obj, metrics.toMap.apply(1)) }.toMap

    // baseCheck turns a's 10000 value into a plain 5 and fills the gap at 14000 with the values of
    // 16000. The record of count 2 at 22000 is split with the free 24000: a gets 5 in each, the
    // total 13 gives 6.5 to each, and b stays at 22000.
    dataSets.baseCheck()
    assertEquals(DataValue(5), stored(1, 10000)(1))
    assertEquals(Map(0 -> DataValue(4), 1 -> DataValue(4)), stored(1, 14000))
    assertEquals(DataValue(6), stored(1, 12000)(1))
    assertEquals(Map(0 -> DataValue(6.5), 1 -> DataValue(5), 2 -> DataValue(3)), stored(1, 22000))
    assertEquals(Map(0 -> DataValue(6.5), 1 -> DataValue(5)), stored(1, 24000))
    // the bucket of 4 s at 12000 was built from 12000 alone
    dataSets.aggCheck()
    assertEquals(Map(0 -> DataValue(2, 10, 6, 4), 1 -> DataValue(2, 10, 6, 4)), stored(2, 12000))
    // The total of 18000 goes from 9 to the sum of its objects, 2 + 3.
    dataSets.totalsCheck()
    assertEquals(Map(0 -> DataValue(5), 1 -> DataValue(2), 2 -> DataValue(3)), stored(1, 18000))
    dataSets.objectsCheck()
    assertEquals(List(t0 + 10000, t0 + 22000), List(1, 2).map(ds.theObjects.get(_).tmsp))

    // Every colour, the total's included, must be six lowercase hex digits with each channel 30 to
    // 225, at least 30 from either end of 0..255.
    dataSets.shuffleColors()
    val objects = ds.theObjects.getAllObjects().toList.sortBy(_.id)
    assertEquals(List((0, "total"), (1, "a"), (2, "b")), objects.map(obj => (obj.id, obj.name)))
    for (obj <- objects) {
      assertTrue(obj.color, obj.color.matches("#[0-9a-f]{6}"))
      assertTrue(obj.color, obj.color.tail.grouped(2).forall(channel => (30 to 225) contains Integer.parseInt(channel, 16)))
    }
  }
}
