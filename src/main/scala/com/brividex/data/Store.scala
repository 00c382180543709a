/*
 * Declares only the storage interfaces, with no implementation. A StoreMaker opens or creates
 * named stores of four kinds. StoredData maps Long keys to String values. StoredObjs holds
 * StoredObj records found by name or by Int id. StoreQueries keeps Query entries with a status for
 * each id, and StoredMetrics keeps a list of Int metric ids.
 */
package com.brividex.data

import com.brividex.webui.shared.Common.{QueryStatus, Query}

// data store interface

object Store {
  type DataValues = Iterable[(Long, String)]
  type ObjsRange = Iterable[StoredObj]
  /**
   * asProtocol returns the four fields as a tuple in declaration order: id, name, color, tmsp.
   */
  case class StoredObj(id: Int, name: String, color: String, tmsp: Long) {def asProtocol = (id, name, color, tmsp)}

  trait StoreMaker {
    def createOrOpen(name: String, step: Long, scale: Int): StoredData
    def createOrOpenObjs(name: String): StoredObjs
    def createOrOpenQueries(name: String): StoreQueries
    def createOrOpenMetrics(name: String): StoredMetrics
    def close()
  }

  trait StoredData {
    def getLastKey: Long
    def put(key: Long, value: String)
    def remove(key: Long)
    def get(key: Long): Option[String]
    /**
     * default is by-name, so it is evaluated only when get finds no value for key.
     */
    def getOrElse(key: Long, default: => String): String = get(key).getOrElse(default)
    def getRange(key1: Option[Long], key2: Option[Long]): DataValues
    def iterator: Iterator[(Long, String)]
    def clear()
    def remove()
  }

  trait StoredObjs {
    def nextId(): Int
    def setId(newid: Int)
    def get(name: String): Option[StoredObj]
    def get(id: Int): Option[StoredObj]
    def put(value: StoredObj)
    def updateIfFreshAndGet(name: String, tmsp: Long, value: => StoredObj): StoredObj
    def forceUpdate(value: StoredObj)
    def getRange(key1: Option[Long], key2: Option[Long]): ObjsRange
    def list: ObjsRange
    def clear()
  }

  trait StoreQueries {
    def nextId(): Int
    def setId(newid: Int)
    def get(id: Int): Option[Query]
    def del(id: Int)
    def put(query: Query)
    def list: Iterable[Query]
    def setStatus(id: Int, status: QueryStatus)
    def getStatus(id: Int): QueryStatus
    def clear()
  }

  trait StoredMetrics {
    def add(metricId: Int)
    def remove(metricId: Int)
    def list: List[Int]
    def clear()
  }
}
