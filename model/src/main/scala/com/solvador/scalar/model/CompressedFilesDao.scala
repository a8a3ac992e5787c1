/*
 * Stores and queries rows of one H2 table of compressed files through Slick, filtering mostly by
 * seen id. Read methods block on the database future and return plain values, while the insert and
 * delete methods return the Future from database.run without waiting. Each public method runs
 * inside a metric helper with a counter.
 */
package com.solvador.scalar.model

import com.solvador.scalar.h2.h2utils.CompressedFiles
import com.github.tototoshi.slick.H2JodaSupport._
import org.joda.time.DateTime
import scala.concurrent._
import scala.concurrent.duration.Duration
import slick.jdbc.H2Profile.api._

object CompressedFilesDao extends OpsDatabaseAccess with TableInfo {
  import com.solvador.scalar.model.types._
  private val CompressedFiles = TableQuery[CompressedFiles]
  override def name = CompressedFiles.baseTableRow.tableName
  override def ddl = CompressedFiles.schema
  /**
   * Waits with no timeout, so a slow query holds the caller's thread, and a failed future rethrows
   * its exception here.
   */
  private def getFutureResult[T](res: Future[T]): T = Await.result(res, Duration.Inf)

  /**
   * Tuple fields must follow the table's column order; the whole vector goes in one batched ++=
   * insert.
   */
  def insertALL(compressedBatch: Vector[(String, Long, String, String, Long, Option[Int], Option[java.sql.Timestamp],
    Option[java.sql.Timestamp], org.joda.time.DateTime, Long)]) =
    withCreateMetric(Counters.CompressedFilesCreates) {
      val qry = (CompressedFiles ++= compressedBatch)
      database.run(qry)
    }

  def getLastModifiedForPattern(seenid: Seenid, p: String): Option[Long] = withRequestMetric(Counters.CompressedFilesRequests) {
    // The table name and seenid are spliced into the SQL text as written, while p is sent as a
    // bound parameter for REGEXP; headOption keeps only the first matching row, or None if no row
    // matches.
    val sql = sql"""SELECT LAST_MODIFIED
           FROM #${CompressedFiles.baseTableRow.tableName}
           WHERE seen_id='#$seenid' AND NAME REGEXP $p;
        """.as[Long].headOption
    getFutureResult(database.run(sql))
  }

  def getAllBySeenId(seenid: Seenid) = withRequestMetric(Counters.CompressedFilesRequests) {
    val qry = CompressedFiles filter (_.seenId === seenid)
    val res = database.run(qry.result)
    getFutureResult(res)
  }

  def getAllCompressedArchives(seenid: Seenid): Seq[(String, Option[Int])] = withRequestMetric(Counters.CompressedFilesRequests) {
    val qry = CompressedFiles.filter(_.seenId === seenid).map { x => (x.name, x.ustate) }
    val res = database.run(qry.result)
    getFutureResult(res)
  }

  def getNameSeenIdSplEcByCompressionFails: Seq[(String, Long, String, String)] =
    withRequestMetric(Counters.CompressedFilesRequests) {
      // Selects rows whose uncompress start is set but whose end time and state are both still
      // null.
      val qry = CompressedFiles.filter(o => o.ustate.isEmpty && o.uend.isEmpty && o.ustart.isDefined).map(o => (o.name, o.seenId, o.spl, o.ec))
      val res = database.run(qry.result)
      getFutureResult(res)
    }

  def getNamesBySeenId(seenid: Seenid) = withRequestMetric(Counters.CompressedFilesRequests) {
    val qry = CompressedFiles.filter(_.seenId === seenid).map(_.name)
    val res = database.run(qry.result)
    getFutureResult(res)
  }

  def getNameSizeBySeenId(seenid: Seenid) = withRequestMetric(Counters.CompressedFilesRequests) {
    val qry = CompressedFiles.filter(_.seenId === seenid).map(o => (o.name, o.size))
    val res = database.run(qry.result)
    getFutureResult(res)
  }

  def getMinUncompressStartTime(seenid: Seenid) = withRequestMetric(Counters.CompressedFilesRequests) {
    // min over the nullable column yields None when no row matches or all starts are null;
    // otherwise it is converted to epoch milliseconds.
    val q0 = CompressedFiles.filter(_.seenId === seenid).map(_.ustart).min.result
    val res = database.run(q0)
    getFutureResult(res).map(x => x.getTime)
  }

  def getMaxUncompressEndTime(seenid: Seenid) = withRequestMetric(Counters.CompressedFilesRequests) {
    val q0 = CompressedFiles.filter(_.seenId === seenid).map(_.uend).max.result
    val res = database.run(q0)
    getFutureResult(res).map(x => x.getTime)
  }

  def deleteBySeenId(seenid: Seenid) = withDeleteMetric(Counters.CompressedFilesDeletes) {
    val a = CompressedFiles.filter(_.seenId === seenid).delete
    database.run(a)
  }
  def deleteByMps(mps: String) = withDeleteMetric(Counters.CompressedFilesDeletes) {
    // Matches the mps argument against the spl column.
    database.run(CompressedFiles.filter(_.spl === mps).delete)
  }

  def deleteMonthOld() = withDeleteMetric(Counters.CompressedFilesDeletes) {
    // The cutoff is computed at each call, so rows with ts older than one month before now are
    // removed.
    val a = CompressedFiles.filter(_.ts < new DateTime().minusMonths(1)).delete
    database.run(a)
  }

  def deleteAll() = withCreateMetric(Counters.CompressedFilesDeletes) {
    database.run(CompressedFiles.delete)
  }

}
