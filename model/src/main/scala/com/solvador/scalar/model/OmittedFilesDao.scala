/*
 * Gives access to the omitted-files table: rows are read by seen id, inserted in batches, and
 * deleted by seen id, by the spl column, by age or all at once. Each call runs inside a metric
 * helper with a counter from Counters. Reads block until the query finishes and return plain
 * values, while inserts and deletes hand back the Future from database.run without waiting.
 */
package com.solvador.scalar.model

import com.github.tototoshi.slick.H2JodaSupport._
import org.joda.time.DateTime
import slick.jdbc.H2Profile.api._

import scala.concurrent.{ Await, Future }
import scala.concurrent.duration.Duration

object OmittedFilesDao extends OpsDatabaseAccess with TableInfo {
  // Blocks until the future completes
  private def getFutureResult[T](res: Future[T]): T = Await.result(res, Duration.Inf)
  import Counters._
  import com.solvador.scalar.h2.h2utils.OmittedFiles
  import com.solvador.scalar.model.types.Seenid

  private val OmittedFiles = TableQuery[OmittedFiles]

  override def name = (OmittedFiles.baseTableRow.tableName)
  override def ddl = OmittedFiles.schema

  def getAllBySeenId(seenid: Seenid) = withRequestMetric(OmittedFilesRequests) {
    val qry = OmittedFiles.filter { _.seenId === seenid }
    val res = database.run(qry.result)
    getFutureResult(res)
  }

  def insertALL(omitBatch: Vector[(String, Long, String, String, DateTime, Option[String])]) = withCreateMetric(OmittedFilesCreates) {

    // Each tuple becomes its own insert action, and DBIO.sequence runs them in order as one
    // action, so an empty batch inserts nothing.
    val toInsert = omitBatch.map(OmittedFiles += _)
    val dbseq = DBIO.sequence(toInsert)
    database.run(dbseq)
  }

  def getFilesForSeenId(seenid: Seenid): Seq[String] = withRequestMetric(OmittedFilesRequests) {
    // Only the name column is selected, so callers get file names rather than whole rows.
    val qry = OmittedFiles.filter { _.seenId === seenid }.map(_.name)
    val res = database.run(qry.result)
    getFutureResult(res)
  }

  def deleteBySeenId(seenid: Seenid) = withDeleteMetric(OmittedFilesDeletes) {
    val a = OmittedFiles.filter { _.seenId === seenid }.delete
    database.run(a)
  }

  def deleteByMps(mps: String): Future[Int] = withDeleteMetric(OmittedFilesDeletes) {
    database.run(OmittedFiles.filter { _.spl === mps }.delete)
  }

  def deleteMonthOld() = withDeleteMetric(OmittedFilesDeletes) {
    // The cutoff is read from the clock at call time, and only rows whose ts is strictly earlier
    // than one month before now are removed.
    val e = OmittedFiles.filter { _.ts < DateTime.now.minusMonths(1) }.delete

    database.run(e)
  }

  def deleteAll() = withCreateMetric(OmittedFilesDeletes) {
    database.run(OmittedFiles.delete)
  }
}
