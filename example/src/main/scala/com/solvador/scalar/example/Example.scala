/*
 * Sets up the four databases, fills the loader table with one newline-separated "lhs=value" text
 * per configuration category, then reads it back through the configuration objects. It then
 * records a start row for this node's run and walks the two files of one bundle through the ops
 * table. The files go from Seen to Parsing to Parsed, and their C2S state goes from SEEN to
 * SUCCESS. Each step that returns a future is awaited before the next one that depends on it, and
 * the actor system is shut down last.
 */
package com.solvador.scalar.example

import java.sql.Timestamp

import com.solvador.scalar.h2.ConfigCategories
import com.solvador.scalar.h2.h2utils.Ops
import com.solvador.scalar.h2.h2utils.OpsConfigurations._
import com.solvador.scalar.model._
import com.solvador.scalar.model.types._
import shapeless.tag
import scala.concurrent.{ Await, Future }
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

/**
 * A caller's part: sets up the databases and the loader configuration, records this node's run
 * and tracks the two files of one bundle.
 */
object Example {
  /**
   * Blocks the calling thread for up to one minute and rethrows the future's failure, or a
   * TimeoutException if the minute runs out.
   */
  private def await[T](f: Future[T]): T = Await.result(f, 1.minute)

  def main(args: Array[String]): Unit = {
    // Each database is initialised in turn and whatever its initialize returns is printed.
    Seq(RulesDBInit, MonitoringDBInit, ConfigDBInit, OpsDBInit).foreach(db => println(db.initialize()))

    // Each name becomes a line such as "attributes=none", and the lines are joined with newlines
    // to form the spl category's value.
    val spl = Seq("attributes", "solrattributes", "mandcols", "namespacetypes", "solrdefaults", "primaryattr",
      "namespacecolumns", "sessionlevelattr", "sysidlevelattr")
    // Every insert is awaited, so all six rows exist before the configuration objects read them
    // below.
    Seq(ConfigCategories.containers -> "tar.gz=untar\nzip=unzip",
      ConfigCategories.exit_codes -> "ok=0",
      ConfigCategories.mime -> "text=text/plain",
      ConfigCategories.paths -> "watched=/data/watched\npermanent=/data/perm\nlogvault=/data/vault\nlocalvault=/data/local",
      ConfigCategories.spl -> spl.map(_ + "=none").mkString("\n"),
      ConfigCategories.optional -> ("sandbox=false\ntimedcache=false\nmeasuredeep=true\nmaxconcurrentfutures=100\n" +
        "maxdepth=20\nwatcherH2FlushCounter=50\nloaderTimeoutInMins=3\nlcpTimeoutInMins=30")
    ).foreach { case (key, value) => await(LoaderDao.insert(key, value)) }
    // Future.sequence keeps the input order, so the first two results belong to the containers and
    // paths objects.
    val loaded = await(Future.sequence(Seq(ContainerConfigValues(), PathsConfigValues(), SplConfigValues(), OptionalConfigValues())))
    println(s"loaded: containers and paths ${loaded.take(2)}")

    // The returned run id identifies the new start row, and the heartbeat update refers back to
    // that same row.
    val runid = await(LcpStartStopDao.insert())
    println(s"run $runid of node ${RunEnvironment.LCP_NODE_ID}, heartbeat rows ${await(LcpStartStopDao.updateHeartbeat(runid))}")

    // A shapeless-tagged Long is still a Long, so it fits the Long seenId field of Ops directly.
    val seenid: Seenid = tag[SeenidT][Long](1L)
    val now = new Timestamp(System.currentTimeMillis)
    val files = Seq("/data/perm/acme/mfr/prod/schema/app.log", "/data/perm/acme/mfr/prod/schema/db.log")
    // Both rows share the seen id, the "mfr/prod/schema" spl, customer "acme" and "bundle1", and
    // each starts as Seen with C2S state SEEN.
    await(OpsDao.insertALL(files.map(name => Ops(name, seenid, "mfr/prod/schema", "acme", None, now, now, now, 100L, None,
      FileType.File, 1, Some(ProcessingState.Seen), None, None, 0L, None, None, None, None, Some("bundle1"), C2sState.SEEN,
      None, None, None, None, None, None, None, None)).toVector))
    // All rows of the seen id move to Parsing before each file is separately marked Parsed with
    // its own completion time.
    OpsDao.updateStateBySeenId(seenid)(ProcessingState.Parsing)
    files.foreach { name =>
      OpsDao.updateStateCompletedByNameSeenId(name, seenid)(ProcessingState.Parsed, Some(new Timestamp(System.currentTimeMillis)))
      OpsDao.updateC2sState(seenid, name, C2sState.SUCCESS)
    }
    // Reads the rows back for the seen id to show the states written above.
    await(OpsDao.getForSeenId(seenid)).foreach(println)
    println(IdentifyFile(files.head))

    // Tells the base system actor to stop if one is registered, then waits up to 60 seconds for
    // the actor system to terminate.
    shutdown(ActorSystemObj.system)
  }
}
