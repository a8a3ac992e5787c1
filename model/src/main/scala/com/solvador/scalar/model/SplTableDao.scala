/*
 * Inserts, looks up, updates and deletes SplTable rows selected by an mps string, running each
 * action on the configured database inside a counter-specific metric wrapper. The table's name and
 * schema are exposed for TableInfo. Only getChecksum blocks for its result; the others return the
 * database Future.
 */
package com.solvador.scalar.model

import java.sql.Timestamp
import scala.concurrent.Future
import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.util.Try
import slick.jdbc.H2Profile.api._
import com.solvador.scalar.h2.h2utils.SplTable

object SplTableDao extends ConfigDatabaseAccess with TableInfo {
  private val SplTable = TableQuery[SplTable]

  override def name = SplTable.baseTableRow.tableName
  override def ddl = SplTable.schema

  def insert(mps: String, cksum: String, lastModified: Timestamp): Future[Int] = withCreateMetric(Counters.SplTableCreates){
    val q = SplTable.map(r => (r.mps, r.chksum, r.lastModified)) += (mps, cksum, lastModified)
    database.run(q)
  }

  def getChecksum(mps: String): Option[String] = withRequestMetric(Counters.SplTableRequests){
    val q = SplTable.filter(s => s.mps === mps).map(_.chksum).result.headOption // get Option[String]
    val res = database.run(q)
    // Waits without a time limit; a failed query and a missing row both end as None.
    Try { Await.result(res, Duration.Inf) }.toOption.flatten  // Some(checkSum: Option[String]), None for partial failure
  }

  def update(mps: String, cksum: String, lastModified: Timestamp): Future[Int] = withUpdateMetric(Counters.SplTableUpdates){
    // Changes every row with this mps; if none exists the count is zero and no row is added.
    val q = SplTable.filter(_.mps === mps).map(r => (r.chksum, r.lastModified)).update(cksum, lastModified)
    database.run(q)
  }

  def deleteByMps(mps: String): Future[Int] = withDeleteMetric(Counters.SplTableDeletes){
    database.run(SplTable.filter(_.mps === mps).delete)
  }
}
