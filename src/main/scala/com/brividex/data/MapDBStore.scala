/*
 * Gives the data layer its stores, each a named MapDB collection in the one file the database was
 * opened on: time-keyed records per name, step and scale, objects indexed by name and by id,
 * queries with their statuses, and sets of metric ids. Each createOrOpen call returns a wrapper
 * over collections reached by a name built from its arguments, so the same arguments reach the
 * same data again, also after a restart. Records, objects, queries and statuses are kept as
 * upickle JSON strings and decoded on each get or list. The database opens lazily, on the first
 * call that touches db.
 */
package com.brividex.data

import java.io.File

import scala.collection.JavaConverters._

import com.typesafe.config.ConfigFactory
import org.mapdb.{DB, DBMaker}
import upickle.default._

import com.brividex.data.Store._
import com.brividex.webui.shared.Common.{Query, QueryStatus}

/**
 * Every store lives in one MapDB file; values are kept as upickle JSON strings.
 */
class MapDBStore(file: File) extends StoreMaker {
  /**
   * Without transactions no commit is needed after a write; closeOnJvmShutdown closes the file
   * when the JVM exits if close was not called first.
   */
  lazy val db: DB = DBMaker.newFileDB(file).transactionDisable().closeOnJvmShutdown().make()

  /**
   * Lists every named collection in name order with its size, or with the value itself for
   * anything that is neither a map nor a collection, such as an atomic counter.
   */
  def check(): Unit = {
    println(s"Store is ${file.getAbsolutePath}")
    for ((name, collection) <- db.getAll.asScala.toList.sortBy(_._1)) collection match {
      case map: java.util.Map[_, _] => println(s"  $name: ${map.size}")
      case set: java.util.Collection[_] => println(s"  $name: ${set.size}")
      case value => println(s"  $name: $value")
    }
  }

  def close(): Unit = db.close()

  // key1 <= key <= key2, ascending; None is no bound
  private def range(records: java.util.NavigableMap[Long, String], key1: Option[Long], key2: Option[Long]): java.util.Map[Long, String] =
    (key1, key2) match {
      // Reversed bounds give an empty map instead of reaching subMap, which a NavigableMap rejects
      // when its lower key is above the upper one; Some(3000), Some(2000) therefore yields
      // nothing.
      case (Some(k1), Some(k2)) => if (k1 > k2) java.util.Collections.emptyMap[Long, String] else records.subMap(k1, true, k2, true)
      case (Some(k1), None) => records.tailMap(k1, true)
      case (None, Some(k2)) => records.headMap(k2, true)
      case (None, None) => records
    }

  /**
   * Each name, step and scale is a map of its own keyed by time; name "dom", step 1000, scale 2
   * reaches "data.dom.1000.2".
   */
  def createOrOpen(name: String, step: Long, scale: Int): StoredData = new StoredData {
    private val mapName = s"data.$name.$step.$scale"
    private val records = db.getTreeMap[Long, String](mapName)

    // An empty map gives 0 rather than the exception lastKey throws when there is no key.
    def getLastKey: Long = if (records.isEmpty) 0L else records.lastKey
    def put(key: Long, value: String): Unit = records.put(key, value)
    def remove(key: Long): Unit = records.remove(key)
    def get(key: Long): Option[String] = Option(records.get(key))
    // The Iterable builds the bounded view again on each iteration, so a later iteration sees the
    // map as it is then.
    def getRange(key1: Option[Long], key2: Option[Long]): DataValues = new Iterable[(Long, String)] {
      def iterator = range(records, key1, key2).entrySet.iterator.asScala.map(e => (e.getKey, e.getValue))
    }
    def iterator: Iterator[(Long, String)] = records.entrySet.iterator.asScala.map(e => (e.getKey, e.getValue))
    def clear(): Unit = records.clear()
    // Deletes the whole named collection, unlike clear which only empties it; a later createOrOpen
    // with the same arguments starts from an empty map.
    def remove(): Unit = db.delete(mapName)
  }

  def createOrOpenObjs(name: String): StoredObjs = new StoredObjs {
    private val byName = db.getTreeMap[String, String](s"objs.$name")
    private val byId = db.getTreeMap[Int, String](s"objs.$name.ids")
    private val ids = db.getAtomicInteger(s"objs.$name.nextId")

    // incrementAndGet, so a fresh counter first gives 1, and after setId(9) the next id is 10.
    def nextId(): Int = ids.incrementAndGet()
    def setId(newid: Int): Unit = ids.set(newid)
    def get(name: String): Option[StoredObj] = Option(byName.get(name)).map(read[StoredObj])
    // an id that has moved to another object no longer finds the old one
    def get(id: Int): Option[StoredObj] = Option(byId.get(id)).flatMap(get).filter(_.id == id)
    // Both maps are written under this wrapper's lock, so two puts, or a put and a clear or
    // updateIfFreshAndGet, don't interleave their two writes.
    def put(value: StoredObj): Unit = synchronized {
      byName.put(value.name, write(value))
      byId.put(value.id, value.name)
    }
    // Keeps the stored object only when its tmsp is strictly newer; on an equal or older one, or
    // none, value is evaluated, being by name only then, and stored. With 100 stored, a call at 99
    // returns it unchanged and a call at 100 replaces it.
    def updateIfFreshAndGet(name: String, tmsp: Long, value: => StoredObj): StoredObj = synchronized {
      get(name) match {
        case Some(stored) if stored.tmsp > tmsp => stored
        case _ =>
          val fresh = value
          put(fresh)
          fresh
      }
    }
    def forceUpdate(value: StoredObj): Unit = put(value)
    def getRange(key1: Option[Long], key2: Option[Long]): ObjsRange =
      // Decodes every object and filters by tmsp, both bounds inclusive.
      list.filter(obj => key1.forall(_ <= obj.tmsp) && key2.forall(obj.tmsp <= _))
    def list: ObjsRange = byName.values.asScala.map(read[StoredObj]).toList
    def clear(): Unit = synchronized {
      byName.clear()
      byId.clear()
    }
  }

  def createOrOpenQueries(name: String): StoreQueries = new StoreQueries {
    private val queries = db.getTreeMap[Int, String](s"queries.$name")
    private val statuses = db.getTreeMap[Int, String](s"queries.$name.status")
    private val ids = db.getAtomicInteger(s"queries.$name.nextId")

    def nextId(): Int = ids.incrementAndGet()
    def setId(newid: Int): Unit = ids.set(newid)
    def get(id: Int): Option[Query] = Option(queries.get(id)).map(read[Query])
    def del(id: Int): Unit = {
      queries.remove(id)
      statuses.remove(id)
    }
    def put(query: Query): Unit = queries.put(query.id, write(query))
    def list: Iterable[Query] = queries.values.asScala.map(read[Query]).toList
    def setStatus(id: Int, status: QueryStatus): Unit = statuses.put(id, write(status))
    // A query without a stored status reads as count 0, not loaded and no error rather than as
    // absent.
    def getStatus(id: Int): QueryStatus =
      Option(statuses.get(id)).map(read[QueryStatus]).getOrElse(QueryStatus(id, 0, loaded = false, None))
    def clear(): Unit = {
      queries.clear()
      statuses.clear()
    }
  }

  def createOrOpenMetrics(name: String): StoredMetrics = new StoredMetrics {
    // A tree set, so adding a present id changes nothing and list comes back sorted.
    private val metrics = db.getTreeSet[Int](s"metrics.$name")

    def add(metricId: Int): Unit = metrics.add(metricId)
    def remove(metricId: Int): Unit = metrics.remove(metricId)
    def list: List[Int] = metrics.asScala.toList.sorted
    def clear(): Unit = metrics.clear()
  }
}

/**
 * The application's single store, on the file the config key app.store names.
 */
object MapDBStore extends MapDBStore(new File(ConfigFactory.load().getString("app.store")))
