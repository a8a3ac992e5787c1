package com.solvador.scalar.model

import akka.util.Timeout
import com.solvador.scalar.h2.ConfigCategories
import com.solvador.scalar.model.types._
import com.solvador.scalar.utils.StringUtils._
import scala.language.postfixOps
import scala.concurrent.duration.Duration
import java.util.concurrent.TimeUnit.MINUTES
import scala.util.control.NonFatal
import scala.concurrent._
import scala.concurrent.duration._
import ExecutionContext.Implicits.global
import LoaderDao._

trait DefaultConfig extends Logger {
  final protected lazy val logger = Logging(this)
  lazy val emptyString = " "

  /**
   * Reads an attribute through StartupConfig. If the value is empty, or the lookup throws,
   * it returns the default value passed into it. Otherwise, it returns the converted attribute value.
   */
  protected def getBooleanAttrib(key: String, lhs: String, mandatory: Boolean, default: Boolean): Future[Boolean] =
    getAttrib[Boolean](key, lhs, mandatory, default, _.toBoolean)
  protected def getIntAttrib(key: String, lhs: String, mandatory: Boolean, default: Int): Future[Int] =
    getAttrib[Int](key, lhs, mandatory, default, _.toInt)
  protected def getLongAttrib(key: String, lhs: String, mandatory: Boolean, default: Long): Future[Long] =
    getAttrib[Long](key, lhs, mandatory, default, _.toLong)

  /**
   * The catch covers only exceptions thrown while the lookup future is being built. A failure
   * inside that future, including a conversion error from convertf, reaches the caller as a failed
   * future and does not fall back to default.
   */
  private def getAttrib[T](key: String, lhs: String, mandatory: Boolean, default: T, convertf: (String => T)): Future[T] = {
    try {
      val configValue = StartupConfig.getLoaderVal(key, lhs, mandatory)
      configValue.map { value =>
        if (value.isNotNullAndNotEmpty)
          // Whitespace is removed before converting, so " 12 " and "1 2" both convert to 12.
          convertf(value.replaceAll("""\s+""", ""))
        else default
      }
    } catch {
      case NonFatal(e) =>
        // mandatory only changes the gb4gb flag on the log entry. Both branches return default.
        if (mandatory)
          logger.error(e, logger.NoMPS, s"error while obtaining boolean value for $key", gb4gb = true)
        else
          logger.error(e, logger.NoMPS, s"error while obtaining boolean value for $key", gb4gb = false)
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
    for {
      // The guard makes the future fail with NoSuchElementException when the stored column is
      // empty, so apply() fails as well.
      col ← getValueForKey(key) if col.nonEmpty
    } yield {
      try {
        var values: Seq[(String, String)] = Vector()
        val column = col split """\r?\n""" toSeq

        logger.debug(s"allrows for key = $key = $column")
        column foreach { row =>
          // The limit of 2 keeps any later '=' in the value, so "a=b=c" gives ("a", "b=c"). A row
          // without '=' has one part, so "abc" gives ("abc", "abc").
          val l = row split ("=", 2) toSeq

          logger.debug(s"split line for key = $key, is = $l")
          values = values :+ ((l.head.trim, l.last.trim))
        }
        values
      } catch {
        case NonFatal(e) =>
          logger.error(e, logger.NoMPS, s"key = $key, col = $col", gb4gb = false)
          Seq()
      }
    }
  }

  private val extMapFuture: Future[Seq[(String, String)]] = {
    getLoaderAll(ConfigCategories.containers).map { iter =>
      // Longest keys come first, so "tar.gz" precedes "gz". sortBy is stable, so keys of equal
      // length keep their configured order.
      iter sortBy (-_._1.length)
    }

  }

  private val extListFuture: Future[Seq[String]] = extMapFuture.map { iter =>
    iter.map(_._1)
  }

  private val exitCodesFuture: Future[Map[String, Set[Int]]] = {
    getLoaderAll(ConfigCategories.exit_codes).map { seq =>
      seq map {
        case (key, value) ⇒
          try {
            // Empty pieces are dropped, so "1, 2,,3" gives Set(1, 2, 3).
            val codes = value.split(",").map(_.trim) filter (_.nonEmpty)
            val set = (codes map (_.toInt)).toSet
            key -> set
          } catch {
            // A single non-integer code empties the whole set for that key. Other keys are
            // unaffected.
            case NonFatal(_) ⇒
              logger.error(logger.NoMPS, s"key= $key, value = $value", gb4gb = false)
              (key, Set.empty[Int])
          }
      } toMap
    }
  }

  lazy val mimesFuture: Future[Seq[(String, String)]] = {
    for {
      text <- StartupConfig.getLoaderVal(ConfigCategories.mime, "text")
    } yield {
      // mime types are comma separated
      text.split(",").view.map(_.trim).filter(_.nonEmpty).map { x ⇒
        // Every entry must contain filesep, or y(1) fails the future. Any pieces after the second
        // are ignored.
        val y = x.split(filesep)
        (y(0), y(1))
      }.toVector: Seq[(String, String)]
    }
  }

  // These get set when apply() is called
  var extList: Vector[String] = _

  var extMap: Seq[(String, String)] = Seq()

  var mimes: Seq[(String, String)] = _

  var exitCodes: Map[String, Set[Int]] = _

  /**
   * The vars are assigned in separate callbacks. Completion of the returned future does not order
   * those callbacks, and a failed lookup leaves its var at its initial value.
   */
  def apply(): Future[Seq[_]] = {
    extMapFuture.foreach(x ⇒ extMap = x)
    extListFuture.foreach(x ⇒ extList = x.toVector)
    mimesFuture.foreach(x ⇒ mimes = x)
    exitCodesFuture.foreach(x ⇒ exitCodes = x)
    Future.sequence(List(extListFuture, extMapFuture, mimesFuture, exitCodesFuture))
  }

}

object PathsConfigValues extends DefaultConfig {

  /**
   * These lookups start when the object is first initialised, not when apply() is called.
   */
  private val watchedPathtFuture: Future[String] = StartupConfig.getLoaderVal(ConfigCategories.paths, "watched", mandatory = true)

  private val permPathtFuture: Future[String] = StartupConfig.getLoaderVal(ConfigCategories.paths, "permanent", mandatory = true)

  /**
   * A trailing filesep is guaranteed here, so "/data" becomes "/data/" and "/data/" is left
   * unchanged.
   */
  private val permPathFuture: Future[String] = permPathtFuture.map { x ⇒ if (x endsWith filesep) (x) else (x + filesep) }

  private val watchedPathFuture: Future[String] = watchedPathtFuture.map { x ⇒ if (x endsWith filesep) (x) else (x + filesep) }

  private val logvaultFuture: Future[String] = StartupConfig.getLoaderVal(ConfigCategories.paths, "logvault")

  private val localvaultFuture: Future[String] = StartupConfig.getLoaderVal(ConfigCategories.paths, "localvault")

  var permPath: String = _

  var watchedPath: String = _

  var logvault: String = _

  var localvault: String = _

  def apply(): Future[Seq[_]] = {
    permPathFuture.foreach(permPath = _)
    watchedPathFuture.foreach(watchedPath = _)
    logvaultFuture.foreach(logvault = _)
    localvaultFuture.foreach(localvault = _)
    Future.sequence(List(permPathFuture, watchedPathFuture, logvaultFuture, localvaultFuture))
  }

}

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

  def apply(): Future[Seq[_]] = {
    splattributesFuture.foreach(splattributes = _)
    solrattributesFuture.foreach(solrattributes = _)
    mand_colsFuture.foreach(mand_cols = _)
    namespacetypesFuture.foreach(namespacetypes = _)
    solrdefaultsFuture.foreach(solrdefaults = _)
    primaryattrFuture.foreach(primaryattr = _)
    namespacecolumnsFuture.foreach(namespacecolumns = _)
    sessionlevelattrFuture.foreach(sessionlevelattr = _)
    sysidlevelattrFuture.foreach(sysidlevelattr = _)
    Future.sequence(List(splattributesFuture,
      solrattributesFuture,
      mand_colsFuture,
      namespacetypesFuture,
      solrdefaultsFuture,
      primaryattrFuture,
      namespacecolumnsFuture,
      sessionlevelattrFuture,
      sysidlevelattrFuture))
  }
}

trait LcpConfig extends DefaultConfig {

  /**
   * As in getAttrib, an empty value gives defaultReturn.
   */
  private def optionalAttrib[T](attrib: String, msg: String, defaultReturn: T, convertf: (String ⇒ T)): Future[T] = {
    try {
      StartupConfig.getLoaderVal(ConfigCategories.optional, attrib).map { x ⇒ if (x.isNotNullAndNotEmpty) convertf(x) else defaultReturn }
    } catch {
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
  protected def tryOptionalAttribs(attrib: String, defaultReturn: String): Future[String] = optionalAttrib[String](attrib, notFound(attrib), defaultReturn, _.toString)

  def notFound(attribute: String) = s"optional attribute $attribute not found"

  /**
   * The value is read as minutes, so getDuration(3) is 3 minutes.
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
  lazy val loaderTimeoutInMinsFuture: Future[Int] = tryOptionalAttribs("loaderTimeoutInMins", 3)
  lazy val lcpTimeoutInMinsFuture: Future[Int] = tryOptionalAttribs("lcpTimeoutInMins", 30)

  /**
   * These initial values hold until apply()'s callbacks run. They stay in place for any lookup
   * that fails.
   */
  var isSandbox: Boolean = false
  var timed_cache: Boolean = false
  var measuredeep: Boolean = false
  var maxconcurrentfutures: Int = 0
  var maxdepth: Int = 20
  var watcherH2FlushCounter: Int = 50
  /**
   * These defaults give 3 and 30 minutes, matching the lookup defaults for loaderTimeoutInMins and
   * lcpTimeoutInMins.
   */
  var loaderDuration: FiniteDuration = getDuration(3)
  var loaderTimeout: Timeout = new Timeout(loaderDuration)
  var lcpDuration: FiniteDuration = getDuration(30)
  var lcpTimeout: Timeout = new Timeout(lcpDuration)

  // coreNmSep is the separator used in core names
  lazy val coreNmSep = "-"
}

object OptionalConfigValues extends LcpConfig {

  def apply(): Future[Seq[_]] = {
    isSandboxFuture.foreach(isSandbox = _)
    timed_cacheFuture.foreach(timed_cache = _)
    measuredeepFuture.foreach(measuredeep = _)
    maxconcurrentfuturesFuture.foreach(maxconcurrentfutures = _)
    maxdepthFuture.foreach(maxdepth = _)
    watcherH2FlushCounterFuture.foreach(watcherH2FlushCounter = _)
    // The duration and the Timeout are reassigned together so that they always hold the same
    // value.
    loaderTimeoutInMinsFuture.foreach { x ⇒ loaderDuration = getDuration(x); loaderTimeout = new Timeout(loaderDuration) }
    lcpTimeoutInMinsFuture.foreach { x ⇒ lcpDuration = getDuration(x); lcpTimeout = new Timeout(lcpDuration) }
    Future.sequence(List(isSandboxFuture,
      timed_cacheFuture,
      measuredeepFuture,
      maxconcurrentfuturesFuture,
      maxdepthFuture,
      watcherH2FlushCounterFuture,
      loaderTimeoutInMinsFuture))
  }
}

trait ClusterConfig {}

trait ModuleConfig {

  val mps: MPS

}
