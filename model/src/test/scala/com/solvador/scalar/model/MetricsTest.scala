/*
 * Tests that a DAO call counts in the metrics registry, that the counter is visible over JMX, and
 * that the console reporter writes it to the metric log file.
 */
package com.solvador.scalar.model

import java.lang.management.ManagementFactory
import javax.management.ObjectName

import com.solvador.scalar.model.types._
import org.junit.Assert._
import org.junit.Test
import shapeless.tag
import scala.io.Source

class MetricsTest {
  Fixture.ready()

  @Test def countsEveryDatabaseCall(): Unit = {
    val counter = MetricsObj.metricRegistry.counter(Counters.OpsRequests)
    val before = counter.getCount
    OpsDao.getNamesBySeenId(tag[SeenidT][Long](400L))
    // One getNamesBySeenId call raises the OpsRequests counter by exactly one.
    assertEquals(before + 1, counter.getCount)
    val names = ManagementFactory.getPlatformMBeanServer.queryNames(new ObjectName("com.solvador:*"), null)
    assertTrue(names.toString.contains(Counters.OpsRequests))
    // Reporting writes the counters to MetricsObj.metricLog, which is read back below.
    MetricsObj.console_reporter.report()
    val log = Source.fromFile(MetricsObj.metricLog)
    try assertTrue(log.mkString.contains(Counters.OpsRequests)) finally log.close()
  }
}
