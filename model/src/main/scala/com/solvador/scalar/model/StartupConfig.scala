package com.solvador.scalar.model

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.util.control.NonFatal

/**
 * Start-up settings: the data source class that Hikari loads, and the attributes stored as
 * "lhs=value" lines in the rows of the loader table.
 */
object StartupConfig extends RunEnvironment {
  val driver = "org.h2.jdbcx.JdbcDataSource"

  /**
   * The trimmed value of the line "lhs=value" in the loader row key. When the row or the line is
   * missing, "" unless mandatory, and a failed future if mandatory.
   */
  def getLoaderVal(key: String, lhs: String, mandatory: Boolean = false): Future[String] =
    LoaderDao.getValueForKey(key).map { col =>
      (col split """\r?\n""").map(_ split ("=", 2)).collectFirst { case l if l.head.trim == lhs => l.last.trim }
    }.recover { case NonFatal(_) => None }.flatMap {
      case Some(value) => Future.successful(value)
      case None if mandatory => Future.failed(new NoSuchElementException(s"mandatory attribute $lhs of key $key not found in Loader table"))
      case None => Future.successful("")
    }
}
