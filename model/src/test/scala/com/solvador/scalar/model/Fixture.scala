package com.solvador.scalar.model

import com.solvador.scalar.h2.ConfigCategories
import scala.concurrent.{ Await, Future }
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

/**
 * What a caller does once before using the library: the four databases initialised through the
 * DBInit objects, and the loader rows that the configuration objects read.
 */
object Fixture {
  def await[T](f: Future[T]): T = Await.result(f, 30.seconds)

  val inits = Seq(RulesDBInit, MonitoringDBInit, ConfigDBInit, OpsDBInit).map(d => d.dbName -> d.initialize()).toMap

  val loaderRows = Seq(
    ConfigCategories.containers -> "gz=gunzip\ntar.gz=untar\nzip=unzip",
    ConfigCategories.exit_codes -> "ok=0\nfail=1, 2,,3\nbad=1,x",
    ConfigCategories.mime -> "text = text/plain, application/json",
    ConfigCategories.paths -> "watched=/data/watched\npermanent=/data/perm/\nlogvault=/data/vault",
    ConfigCategories.spl -> Seq("attributes", "solrattributes", "mandcols", "namespacetypes", "solrdefaults",
      "primaryattr", "namespacecolumns", "sessionlevelattr", "sysidlevelattr").map(a => s"$a=$a-value").mkString("\n"),
    ConfigCategories.optional -> ("sandbox=true\ntimedcache=false\nmeasuredeep=true\nmaxconcurrentfutures=10\n" +
      "maxdepth=7\nwatcherH2FlushCounter=5\nloaderTimeoutInMins=4\nlcpTimeoutInMins=9"))
  loaderRows.foreach { case (k, v) => await(LoaderDao.insert(k, v)) }

  def ready(): Unit = ()

  // Retries a check that waits on callbacks the library does not order, for up to five seconds
  def eventually(check: => Unit): Unit = {
    val end = System.currentTimeMillis + 5000
    while (!scala.util.Try(check).isSuccess && System.currentTimeMillis < end) Thread.sleep(20)
    check
  }
}
