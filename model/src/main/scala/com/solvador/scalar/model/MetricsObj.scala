package com.solvador.scalar.model

import com.codahale.metrics.ConsoleReporter
import com.codahale.metrics.JmxReporter
import com.codahale.metrics.MetricRegistry
import java.io.PrintStream
import org.apache.commons.io.FileUtils
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Dropwizard metrics
 */
object MetricsObj extends RunEnvironment {
  val metricRegistry = new MetricRegistry()
  /**
   * Metrics are exposed over JMX under the com.solvador domain.
   */
  val jmx_reporter = JmxReporter.forRegistry(metricRegistry).inDomain("com.solvador").build()
  jmx_reporter.start()

  /**
   * log_dir must end with a path separator, because nothing is inserted between it and the file
   * name.
   */
  val metricLog = log_dir + "lcp.metrics.log"
  /**
   * Creates missing parent directories, and overwrites any earlier log at this path.
   */
  val ps = new PrintStream(FileUtils.openOutputStream(new File(metricLog)))

  lazy val console_reporter = {
    // Periodic reports are written to the metrics log
    ConsoleReporter.forRegistry(metricRegistry)
      .outputTo(ps)
      .convertRatesTo(TimeUnit.SECONDS)
      .convertDurationsTo(TimeUnit.MILLISECONDS)
      .build()
  }
  // Forces the lazy reporter, which then writes one report every 600 s (ten minutes).
  console_reporter.start(600, TimeUnit.SECONDS)
}
