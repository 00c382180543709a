/*
 * Holds Oracle connection settings and hands out JDBC connections; the companion apply reads them
 * from a Config.
 */
package com.brividex.oracle

import java.sql.Connection

import com.typesafe.config.Config
import oracle.jdbc.pool.OracleDataSource

object Simple {

  class DataSource(val url: String, val user: String, val password: String) {
    /**
     * Lazy, so it is built and logged once, on the first getConnection.
     */
    lazy val ods: OracleDataSource = {
      val res = new OracleDataSource()
      println(s"conn to $user@$url")
      res.setURL(url)
      res.setUser(user)
      res.setPassword(password)
      res
    }

    def getConnection: Connection = {
      val con = ods.getConnection
      // Auto-commit is off, so callers must commit or roll back themselves.
      con.setAutoCommit(false)
      con
    }
  }

  object DataSource {
    def apply(conf: Config): DataSource = {
      new DataSource(
        conf.getString("url"),
        conf.getString("user"),
        conf.getString("password"))
    }
  }

}
