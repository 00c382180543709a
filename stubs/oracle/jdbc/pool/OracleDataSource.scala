// Stand-in for Oracle's JDBC driver and database, built by the default Maven profile: it has only
// the members that oracle.Simple calls and hands each connection to H2 through DriverManager with
// the configured url, user and password. `mvn -Poracle ...` builds with Oracle's own driver instead.
package oracle.jdbc.pool

import java.sql.{Connection, DriverManager}

class OracleDataSource {
  private var url = ""
  private var user = ""
  private var password = ""

  def setURL(url: String): Unit = this.url = url
  def setUser(user: String): Unit = this.user = user
  def setPassword(password: String): Unit = this.password = password

  def getConnection: Connection = DriverManager.getConnection(url, user, password)
}
