/*
 * Checks that RunEnvironment and StartupConfig return the JVM system properties present after
 * Fixture.ready(), that a missing property raises its own exception type, and that the in-memory
 * ops database also answers over an H2 TCP connection.
 */
package com.solvador.scalar.model

import java.sql.DriverManager

import org.junit.Assert._
import org.junit.Test
import scala.util.Try

class RunEnvironmentTest {
  Fixture.ready()

  @Test def readsTheEnvironmentFromSystemProperties(): Unit = {
    assertEquals(System.getProperty("rules.db.url"), RunEnvironment.rulesDbUrl)
    assertEquals(System.getProperty("ops.db.url"), RunEnvironment.opsDBUrl)
    assertEquals("127.0.0.1", StartupConfig.lcp_node_id)
    // conf_dir is the lcp.conf path with a trailing slash added.
    assertEquals(new java.io.File(System.getProperty("lcp.conf")).getPath + "/", StartupConfig.conf_dir)
    assertTrue(StartupConfig.log_dir.endsWith("lcplogs/"))
    assertEquals(10, StartupConfig.config.getInt("hikari.maximum-pool"))
  }

  @Test def missingPropertiesRaiseTheirException(): Unit = {
    // remove returns the old value as an Option, and the finally block puts it back so later tests
    // still see the property.
    val url = RunEnvironment.sp.remove("monitoring.db.url")
    try {
      val e = Try(RunEnvironment.monitoringDbUrl).failed.get
      assertTrue(e.isInstanceOf[MonitoringDBUrlNotFoundException])
      assertEquals("-Dmonitoring.db.url was not provided as vm param", e.getMessage)
    } finally url.foreach(RunEnvironment.sp.update("monitoring.db.url", _))
    assertTrue(Try(RunEnvironment.home_dir).failed.get.isInstanceOf[LcpHomeNotProvidedException])
  }

  @Test def servesTheInMemoryOpsDatabaseOverTcp(): Unit = {
    // Keeps the database name between the jdbc:h2: prefix and the first semicolon, for example
    // "jdbc:h2:mem:ops;X=1" gives "mem:ops", which is then opened through the TCP URL.
    val name = RunEnvironment.opsDBUrl.stripPrefix("jdbc:h2:").takeWhile(_ != ';')
    val conn = DriverManager.getConnection(s"jdbc:h2:tcp://localhost/$name")
    try {
      val rs = conn.createStatement().executeQuery("SELECT VERSION FROM SCHEMA_VERSION")
      assertTrue(rs.next())
      assertEquals("161", rs.getString(1))
    } finally conn.close()
  }
}
