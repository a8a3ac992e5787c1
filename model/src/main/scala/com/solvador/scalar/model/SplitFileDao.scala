/*
 * Stores and looks up split-file part records in an H2 table through Slick, keyed by seen id and
 * part name, with the original file name, a row number and started and completed timestamps. Each
 * method builds a Slick query, runs it on the inherited database and blocks for the result inside
 * a counter metric. Parts are inserted in batches, mapped back to their original file, stamped
 * when started and completed, then listed per original file.
 */
package com.solvador.scalar.model

import java.sql.Timestamp

import com.solvador.scalar.h2.h2utils._
import com.solvador.scalar.model.types.Seenid
import slick.jdbc.H2Profile.api._

import scala.concurrent.{ Await, Future }
import scala.concurrent.duration.Duration

object SplitFileDao extends OpsDatabaseAccess with TableInfo {

  /**
   * Waits with no timeout, so every public method is synchronous and a stalled query never
   * returns.
   */
  private def getFutureResult[T](res: Future[T]): T = Await.result(res, Duration.Inf)

  private val SplitFileTable = TableQuery[SplitFileTable]
  override def name = SplitFileTable.baseTableRow.tableName
  override def ddl = SplitFileTable.schema

  def insertALL(opsBatch: Array[SplitFile]) = withCreateMetric(Counters.SplitFileCreates) {
    val qry = SplitFileTable ++= opsBatch
    val res = database.run(qry)
    getFutureResult(res)
  }

  // Returns (found, original name, rownum); when no part matches, (false, filename, 0)
  def checkIfSplitFile(seenid: Seenid, filename: String): (Boolean, String, Long) = withRequestMetric(Counters.SplitFileRequests) {
    val q = SplitFileTable.filter(o => (o.seenId === seenid) && (o.name === filename)).map(x => (x.original_name, x.rownum)).result
    val res = database.run(q)
    val r = getFutureResult(res)
    // If several rows match, only the first one is used.
    if (r.nonEmpty) (true, r.head._1, r.head._2) else (false, filename, 0)
  }

  def updateStartedByNameSeenId(name: String, seenid: Seenid, started: Option[Timestamp]) = withUpdateMetric(Counters.SplitFileUpdates) {
    // Updates every row matching both name and seen id, and returns how many changed, zero when
    // none match.
    val q = SplitFileTable.filter(o => (o.name === name && o.seenId === seenid)).map(x => (x.started)).update(started)
    val res = database.run(q)
    getFutureResult(res)
  }

  def updateStateCompletedByNameSeenId(name: String, seenid: Seenid, completed: Option[Timestamp]) = withUpdateMetric(Counters.SplitFileUpdates) {
    val q = SplitFileTable.filter(o => (o.name === name && o.seenId === seenid)).map(x => (x.completed)).update(completed)
    val res = database.run(q)
    getFutureResult(res)
  }

  def getAllPartsForOriginalFile(seenid: Seenid, original_filename: String): Seq[(String, Option[Timestamp], Option[Timestamp])] = withRequestMetric(Counters.SplitFileRequests) {
    val q = (SplitFileTable.filter(o => o.seenId === seenid && o.original_name === original_filename).
      map(o => (o.name, o.started, o.completed))).result
    val res = database.run(q)
    getFutureResult(res)
  }

}
