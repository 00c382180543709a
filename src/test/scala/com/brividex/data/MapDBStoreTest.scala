/*
 * Runs MapDBStore on a temp file: what survives a close and reopen, range bounds and last keys of
 * time records, and the freshness rule of object updates. Each test instance has its own file, and
 * a test opens its stores on it one after another.
 */
package com.brividex.data

import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

import com.brividex.data.Store.StoredObj
import com.brividex.webui.shared.Common.{Query, QueryStatus, lineChart}

class MapDBStoreTest {
  val file = new File(Files.createTempDirectory("webui").toFile, "test.db")

  /**
   * One object id was taken before closing, so the counter gives 2 after reopening, and the object
   * is found by id through the name map.
   */
  @Test def whatIsWrittenIsThereAfterARestart(): Unit = {
    val store = new MapDBStore(file)
    store.createOrOpen("dom", 1000, 1).put(5000, "five")
    val objs = store.createOrOpenObjs("dom")
    objs.put(StoredObj(objs.nextId(), "a", "#010203", 7))
    val queries = store.createOrOpenQueries("dom")
    queries.put(Query(queries.nextId(), "m", "select 1", lineChart, 60))
    queries.setStatus(1, QueryStatus(1, 3, loaded = true, None))
    store.createOrOpenMetrics("dom").add(1)
    store.close()

    val reopened = new MapDBStore(file)
    assertEquals(Some("five"), reopened.createOrOpen("dom", 1000, 1).get(5000))
    val objs2 = reopened.createOrOpenObjs("dom")
    assertEquals(Some(StoredObj(1, "a", "#010203", 7)), objs2.get(1))
    assertEquals(2, objs2.nextId())
    val queries2 = reopened.createOrOpenQueries("dom")
    assertEquals(List(Query(1, "m", "select 1", lineChart, 60)), queries2.list.toList)
    assertEquals(QueryStatus(1, 3, loaded = true, None), queries2.getStatus(1))
    assertEquals(List(1), reopened.createOrOpenMetrics("dom").list)
    reopened.close()
  }

  /**
   * Keys are put out of order to show ranges come back ascending; 2500 as lower bound starts at
   * 3000 and reversed bounds give nothing. After remove, the same name, step and scale open empty.
   */
  @Test def rangesAndLastKeys(): Unit = {
    val store = new MapDBStore(file)
    val data = store.createOrOpen("dom", 1000, 2)
    assertEquals(0L, data.getLastKey)
    Seq(3000L, 1000L, 2000L, 4000L).foreach(key => data.put(key, key.toString))
    assertEquals(4000L, data.getLastKey)
    assertEquals(List(2000L, 3000L), data.getRange(Some(2000), Some(3000)).map(_._1).toList)
    assertEquals(List(1000L, 2000L), data.getRange(None, Some(2000)).map(_._1).toList)
    assertEquals(List(3000L, 4000L), data.getRange(Some(2500), None).map(_._1).toList)
    assertEquals(Nil, data.getRange(Some(3000), Some(2000)).toList)
    data.remove()
    assertEquals(None, store.createOrOpen("dom", 1000, 2).get(1000))
    store.close()
  }

  /**
   * The call at 99 is older than the stored 100 and keeps the black colour; the call at an equal
   * 100 replaces it.
   */
  @Test def onlyAFresherObjectReplacesTheStoredOne(): Unit = {
    val store = new MapDBStore(file)
    val objs = store.createOrOpenObjs("dom")
    val stored = StoredObj(1, "a", "#000000", 100)
    assertEquals(stored, objs.updateIfFreshAndGet("a", 100, stored))
    assertEquals(stored, objs.updateIfFreshAndGet("a", 99, stored.copy(color = "#ffffff")))
    assertEquals(stored.copy(tmsp = 100, color = "#111111"), objs.updateIfFreshAndGet("a", 100, stored.copy(color = "#111111")))
    assertEquals(Some("#111111"), objs.get(1).map(_.color))
    objs.setId(9)
    assertEquals(10, objs.nextId())
    store.close()
  }
}
