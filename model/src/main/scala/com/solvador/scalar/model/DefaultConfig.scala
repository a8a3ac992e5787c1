/*
 * Loads the loader's configuration asynchronously into mutable fields of several singleton
 * objects. Each object builds lookup futures through StartupConfig.getLoaderVal or getValueForKey,
 * most of them as soon as the object is first referenced. Its apply() then copies each successful
 * result into a public var. Callers must await the future apply() returns before reading those
 * vars; until then they hold null, an empty Seq or, in LcpConfig, the same defaults the lookups
 * fall back to. DefaultConfig and LcpConfig convert raw strings to Boolean, Int, Long or String,
 * and replace a failed lookup or conversion with a default the caller gives.
 */
package com.solvador.scalar.model

import akka.util.Timeout
import com.solvador.scalar.h2.ConfigCategories
import com.solvador.scalar.model.types._
import com.solvador.scalar.utils.StringUtils._
import scala.language.postfixOps
import scala.concurrent.duration.Duration
import java.util.concurrent.TimeUnit.MINUTES
import scala.util.Success
import scala.util.control.NonFatal
import scala.concurrent._
import scala.concurrent.duration._
import ExecutionContext.Implicits.global
import LoaderDao._

/**
 * Gives each config object a lazily created logger and typed single-attribute lookups that fall
 * back to the given default on non-fatal errors instead of failing.
 */
trait DefaultConfig extends Logger {
  final protected lazy val logger = Logging(this)
  lazy val emptyString = " "

  /**
   * Reads an attribute through StartupConfig. If the value is empty, or the lookup throws,
   * it returns the default value passed into it. Otherwise, it returns the converted attribute value.
   */
  protected def getBooleanAttrib(key: String, lhs: String, mandatory: Boolean, default: Boolean): Future[Boolean] =
    // A value such as "yes" makes toBoolean throw and yields default, while " true " is stripped
    // to "true" first.
    getAttrib[Boolean](key, lhs, mandatory, default, _.toBoolean)
  protected def getIntAttrib(key: String, lhs: String, mandatory: Boolean, default: Int): Future[Int] =
    getAttrib[Int](key, lhs, mandatory, default, _.toInt)
  protected def getLongAttrib(key: String, lhs: String, mandatory: Boolean, default: Long): Future[Long] =
    getAttrib[Long](key, lhs, mandatory, default, _.toLong)

  /**
   * The catch covers exceptions thrown while the lookup future is being built, and the recover a
   * failure inside that future, including a conversion error from convertf: both give default.
   */
  private def getAttrib[T](key: String, lhs: String, mandatory: Boolean, default: T, convertf: (String => T)): Future[T] = {
    try {
      val configValue = StartupConfig.getLoaderVal(key, lhs, mandatory)
      configValue.map { value =>
        if (value.isNotNullAndNotEmpty)
          // All whitespace is removed, inner spaces included, so " 4 2 " converts as "42".
          convertf(value.replaceAll("""\s+""", ""))
        else default
      }.recover { case NonFatal(e) ⇒
        logger.error(e, logger.NoMPS, s"error while obtaining boolean value for $key", gb4gb = mandatory)
        default
      }
    } catch {
      case NonFatal(e) =>
        // Both branches log the same message and differ only in gb4gb, which ends up equal to
        // mandatory, as in the recover above.
        if (mandatory)
          logger.error(e, logger.NoMPS, s"error while obtaining boolean value for $key", gb4gb = true)
        else
          logger.error(e, logger.NoMPS, s"error while obtaining boolean value for $key", gb4gb = false)
        // Wraps the default in a future on the global execution context, so callers get the same
        // type whether the lookup threw or not.
        Future(default)
    }
  }
}

/**
 * These values are read from the loader configuration and stored as public vars.
 * They are set when apply() is called.
 */

object ContainerConfigValues extends DefaultConfig {

  /** Gets the key-value pairs stored under key as Seq of Tuple2 */
  private def getLoaderAll(key: String): Future[Seq[(String, String)]] = {
    // The col.nonEmpty guard makes the future fail with NoSuchElementException when the stored
    // text is empty, so mapping callers and apply() see a failure rather than an empty Seq.
    for {
      col ← getValueForKey(key) if col.nonEmpty
    } yield {
      try {
        var values: Seq[(String, String)] = Vector()
        // Rows are split on LF or CRLF; a trailing newline adds no empty row because split drops
        // trailing empty strings.
        val column = col split """\r?\n""" toSeq

        logger.debug(s"allrows for key = $key = $column")
        column foreach { row =>
          // The limit of 2 keeps later equals signs in the value, so "a=b=c" gives ("a", "b=c"); a
          // row with no "=" gives one element, so head and last match and "abc" becomes ("abc",
          // "abc").
          val l = row split ("=", 2) toSeq

          logger.debug(s"split line for key = $key, is = $l")
          // Rows keep the order they appear in the text, and duplicate keys are kept rather than
          // merged.
          values = values :+ ((l.head.trim, l.last.trim))
        }
        values
      } catch {
        // A parsing failure gives an empty Seq instead of a failed future, unlike the empty-text
        // case.
        case NonFatal(e) =>
          logger.error(e, logger.NoMPS, s"key = $key, col = $col", gb4gb = false)
          Seq()
      }
    }
  }

  /**
   * Sorted by descending key length, so "tar.gz" precedes "gz"; sortBy is stable, so keys of equal
   * length keep their configured order.
   */
  private val extMapFuture: Future[Seq[(String, String)]] = {
    getLoaderAll(ConfigCategories.containers).map { iter =>
      iter sortBy (-_._1.length)
    }

  }

  /**
   * Derived from extMapFuture, so it has the same keys in the same order and fails whenever that
   * future fails.
   */
  private val extListFuture: Future[Seq[String]] = extMapFuture.map { iter =>
    iter.map(_._1)
  }

  private val exitCodesFuture: Future[Map[String, Set[Int]]] = {
    getLoaderAll(ConfigCategories.exit_codes).map { seq =>
      // If a key appears twice, toMap keeps the later entry.
      seq map {
        case (key, value) ⇒
          try {
            // "1, 2,,3" yields Set(1, 2, 3), while a single non-integer such as "1,x" makes that
            // whole key map to an empty set.
            val codes = value.split(",").map(_.trim) filter (_.nonEmpty)
            val set = (codes map (_.toInt)).toSet
            key -> set
          } catch {
            case NonFatal(_) ⇒
              logger.error(logger.NoMPS, s"key= $key, value = $value", gb4gb = false)
              (key, Set.empty[Int])
          }
      } toMap
    }
  }

  /**
   * Being lazy, this lookup starts only when apply() first touches it, unlike the other futures
   * here, which start when the object initializes.
   */
  lazy val mimesFuture: Future[Seq[(String, String)]] = {
    for {
      text <- StartupConfig.getLoaderVal(ConfigCategories.mime, "text")
    } yield {
      // mime types are comma separated
      text.split(",").view.map(_.trim).filter(_.nonEmpty).map { x ⇒
        // An entry without filesep makes y(1) throw, which fails the whole future and leaves mimes
        // unassigned; parts after the second are dropped.
        val y = x.split(filesep)
        (y(0), y(1))
      }.toVector: Seq[(String, String)]
    }
  }

  // These get set when apply() is called
  var extList: Vector[String] = _

  /**
   * Starts as an empty Seq, unlike the other vars here, which start as null.
   */
  var extMap: Seq[(String, String)] = Seq()

  var mimes: Seq[(String, String)] = _

  var exitCodes: Map[String, Set[Int]] = _

  /**
   * The returned future completes only after each var is assigned, so a caller that awaits it
   * reads the new values. A failed lookup leaves its var at its initial value.
   */
  def apply(): Future[Seq[_]] = {
    // Future.sequence fails if any lookup fails, yet each lookup that succeeded has still assigned
    // its var.
    Future.sequence(List(extListFuture.andThen { case Success(x) ⇒ extList = x.toVector },
      extMapFuture.andThen { case Success(x) ⇒ extMap = x },
      mimesFuture.andThen { case Success(x) ⇒ mimes = x },
      exitCodesFuture.andThen { case Success(x) ⇒ exitCodes = x }))
  }

}

object PathsConfigValues extends DefaultConfig {

  private val configuredWatchedPathFuture: Future[String] = StartupConfig.getLoaderVal(ConfigCategories.paths, "watched", mandatory = true)

  private val configuredPermPathFuture: Future[String] = StartupConfig.getLoaderVal(ConfigCategories.paths, "permanent", mandatory = true)

  /**
   * Appends filesep only when it is missing, so a configured path ends with exactly one added
   * separator at most.
   */
  private val permPathFuture: Future[String] = configuredPermPathFuture.map { x ⇒ if (x endsWith filesep) (x) else (x + filesep) }

  private val watchedPathFuture: Future[String] = configuredWatchedPathFuture.map { x ⇒ if (x endsWith filesep) (x) else (x + filesep) }

  /**
   * Unlike the two paths above, logvault and localvault are optional and get no trailing separator
   * added.
   */
  private val logvaultFuture: Future[String] = StartupConfig.getLoaderVal(ConfigCategories.paths, "logvault")

  private val localvaultFuture: Future[String] = StartupConfig.getLoaderVal(ConfigCategories.paths, "localvault")

  var permPath: String = _

  var watchedPath: String = _

  var logvault: String = _

  var localvault: String = _

  def apply(): Future[Seq[_]] = {
    Future.sequence(List(permPathFuture.andThen { case Success(x) ⇒ permPath = x },
      watchedPathFuture.andThen { case Success(x) ⇒ watchedPath = x },
      logvaultFuture.andThen { case Success(x) ⇒ logvault = x },
      localvaultFuture.andThen { case Success(x) ⇒ localvault = x }))
  }

}

/**
 * Holds nine mandatory spl attributes as raw strings, with no parsing or defaulting.
 */
object SplConfigValues extends DefaultConfig {

  private val splattributesFuture = StartupConfig.getLoaderVal(ConfigCategories.spl, "attributes", mandatory = true)
  private val solrattributesFuture = StartupConfig.getLoaderVal(ConfigCategories.spl, "solrattributes", mandatory = true)
  private val mand_colsFuture = StartupConfig.getLoaderVal(ConfigCategories.spl, "mandcols", mandatory = true)
  private val namespacetypesFuture = StartupConfig.getLoaderVal(ConfigCategories.spl, "namespacetypes", mandatory = true)
  private val solrdefaultsFuture = StartupConfig.getLoaderVal(ConfigCategories.spl, "solrdefaults", mandatory = true)
  private val primaryattrFuture = StartupConfig.getLoaderVal(ConfigCategories.spl, "primaryattr", mandatory = true)
  private val namespacecolumnsFuture = StartupConfig.getLoaderVal(ConfigCategories.spl, "namespacecolumns", mandatory = true)
  private val sessionlevelattrFuture = StartupConfig.getLoaderVal(ConfigCategories.spl, "sessionlevelattr", mandatory = true)
  private val sysidlevelattrFuture = StartupConfig.getLoaderVal(ConfigCategories.spl, "sysidlevelattr", mandatory = true)

  var splattributes: String = _
  var solrattributes: String = _
  var mand_cols: String = _
  var namespacetypes: String = _
  var solrdefaults: String = _
  var primaryattr: String = _
  var namespacecolumns: String = _
  var sessionlevelattr: String = _
  var sysidlevelattr: String = _

  /**
   * The nine lookups already started when the object initialized; apply only waits on them, so
   * calling it again reassigns the same values.
   */
  def apply(): Future[Seq[_]] = {
    Future.sequence(List(splattributesFuture.andThen { case Success(x) ⇒ splattributes = x },
      solrattributesFuture.andThen { case Success(x) ⇒ solrattributes = x },
      mand_colsFuture.andThen { case Success(x) ⇒ mand_cols = x },
      namespacetypesFuture.andThen { case Success(x) ⇒ namespacetypes = x },
      solrdefaultsFuture.andThen { case Success(x) ⇒ solrdefaults = x },
      primaryattrFuture.andThen { case Success(x) ⇒ primaryattr = x },
      namespacecolumnsFuture.andThen { case Success(x) ⇒ namespacecolumns = x },
      sessionlevelattrFuture.andThen { case Success(x) ⇒ sessionlevelattr = x },
      sysidlevelattrFuture.andThen { case Success(x) ⇒ sysidlevelattr = x }))
  }
}

/**
 * Each object extending this trait gets its own lazy lookup futures and its own vars, which start
 * at the lookup defaults.
 */
trait LcpConfig extends DefaultConfig {

  /**
   * As in getAttrib, an empty value, a failed lookup or a value convertf rejects gives defaultReturn.
   */
  private def optionalAttrib[T](attrib: String, msg: String, defaultReturn: T, convertf: (String ⇒ T)): Future[T] = {
    try {
      // Unlike getAttrib, whitespace is not stripped, so "true " makes toBoolean throw and yields
      // defaultReturn.
      StartupConfig.getLoaderVal(ConfigCategories.optional, attrib).map { x ⇒ if (x.isNotNullAndNotEmpty) convertf(x) else defaultReturn }
        .recover { case NonFatal(e) ⇒ logger.warning(msg); defaultReturn }
    } catch {
      // Both failure paths log the notFound message, even when the cause was a conversion error
      // rather than a missing attribute.
      case NonFatal(e) => logger.warning(msg)
        Future(defaultReturn)
    }
  }

  /** Looks up an "optional" attribute. If the lookup throws, returns defaultReturn.
   *  Otherwise, it returns the value found
   */
  // Convert the value read by optionalAttrib to Boolean, Int, Long or String, depending upon
  // the type of defaultReturn
  protected def tryOptionalAttribs(attrib: String, defaultReturn: Boolean): Future[Boolean] = optionalAttrib[Boolean](attrib, notFound(attrib), defaultReturn, _.toBoolean)
  protected def tryOptionalAttribs(attrib: String, defaultReturn: Int): Future[Int] = optionalAttrib[Int](attrib, notFound(attrib), defaultReturn, _.toInt)
  protected def tryOptionalAttribs(attrib: String, defaultReturn: Long): Future[Long] = optionalAttrib[Long](attrib, notFound(attrib), defaultReturn, _.toLong)
  /**
   * Strings pass through toString unchanged, so only the emptiness check or a failed lookup can
   * give defaultReturn.
   */
  protected def tryOptionalAttribs(attrib: String, defaultReturn: String): Future[String] = optionalAttrib[String](attrib, notFound(attrib), defaultReturn, _.toString)

  def notFound(attribute: String) = s"optional attribute $attribute not found"

  /**
   * Treats timeout as whole minutes, so getDuration(3) is a three-minute duration.
   */
  def getDuration(timeout: Int): FiniteDuration = {
    Duration(timeout, MINUTES)
  }
  // Values of all optional attributes, with defaults used if the lookup fails.
  // Each implementing class has its own copy
  lazy val isSandboxFuture: Future[Boolean] = tryOptionalAttribs("sandbox", false)
  lazy val timed_cacheFuture: Future[Boolean] = tryOptionalAttribs("timedcache", false)
  lazy val measuredeepFuture: Future[Boolean] = tryOptionalAttribs("measuredeep", true)
  lazy val maxconcurrentfuturesFuture: Future[Int] = tryOptionalAttribs("maxconcurrentfutures", 1000)
  lazy val maxdepthFuture: Future[Int] = tryOptionalAttribs("maxdepth", 20)
  lazy val watcherH2FlushCounterFuture: Future[Int] = tryOptionalAttribs("watcherH2FlushCounter", 50)
  /**
   * Timeouts are configured in minutes and turned into durations and Timeouts by apply(); the
   * defaults 3 and 30 match the initial vars below.
   */
  lazy val loaderTimeoutInMinsFuture: Future[Int] = tryOptionalAttribs("loaderTimeoutInMins", 3)
  lazy val lcpTimeoutInMinsFuture: Future[Int] = tryOptionalAttribs("lcpTimeoutInMins", 30)

  /**
   * These initial values, the lookup defaults, hold until apply() has run.
   */
  var isSandbox: Boolean = false
  var timed_cache: Boolean = false
  var measuredeep: Boolean = true
  var maxconcurrentfutures: Int = 1000
  var maxdepth: Int = 20
  var watcherH2FlushCounter: Int = 50
  var loaderDuration: FiniteDuration = getDuration(3)
  /**
   * Built from loaderDuration; apply() reassigns both together, so the Timeout always matches the
   * duration.
   */
  var loaderTimeout: Timeout = new Timeout(loaderDuration)
  var lcpDuration: FiniteDuration = getDuration(30)
  var lcpTimeout: Timeout = new Timeout(lcpDuration)

  // coreNmSep is the separator used in core names
  lazy val coreNmSep = "-"
}

object OptionalConfigValues extends LcpConfig {

  /**
   * All eight optional lookups recover non-fatal errors to their defaults, so this sequence
   * normally succeeds and each var is assigned.
   */
  def apply(): Future[Seq[_]] = {
    Future.sequence(List(isSandboxFuture.andThen { case Success(x) ⇒ isSandbox = x },
      timed_cacheFuture.andThen { case Success(x) ⇒ timed_cache = x },
      measuredeepFuture.andThen { case Success(x) ⇒ measuredeep = x },
      maxconcurrentfuturesFuture.andThen { case Success(x) ⇒ maxconcurrentfutures = x },
      maxdepthFuture.andThen { case Success(x) ⇒ maxdepth = x },
      watcherH2FlushCounterFuture.andThen { case Success(x) ⇒ watcherH2FlushCounter = x },
      loaderTimeoutInMinsFuture.andThen { case Success(x) ⇒ loaderDuration = getDuration(x); loaderTimeout = new Timeout(loaderDuration) },
      lcpTimeoutInMinsFuture.andThen { case Success(x) ⇒ lcpDuration = getDuration(x); lcpTimeout = new Timeout(lcpDuration) }))
  }
}

/**
 * Declares no members.
 */
trait ClusterConfig {}

/**
 * Implementers must supply mps, the only member this trait declares.
 */
trait ModuleConfig {

  val mps: MPS

}
