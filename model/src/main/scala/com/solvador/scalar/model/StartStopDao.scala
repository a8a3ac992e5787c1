/*
 * Records runs of a node: insert adds a row timed now and returns the runid the database assigned,
 * which is then passed to updateHeartbeat to restamp that row's heartbeat. Each call is counted
 * under a create or update metric.
 */
package com.solvador.scalar.model

import java.sql.Timestamp

import com.solvador.scalar.h2.h2utils.{ SS, StartStop }
import slick.jdbc.H2Profile.api._

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

trait StartStopDao extends MonitoringDatabaseAccess with TableInfo {
  type T <: StartStop
  val StartStop: TableQuery[T]

  protected def insert(node_id: String): Future[Long] = withCreateMetric(Counters.StopStartCreates) {
    val ts = new Timestamp(System.currentTimeMillis)
    // insert the row and hand back a copy carrying the generated runid
    val insertQuery = StartStop.returning(StartStop.map(_.runid)).into((lpss, runid) => lpss.copy(runid = runid))
    val action = insertQuery += SS(0, node_id, ts, ts)
    val r1 = database.run(action)
    r1.map(_.runid)
  }

  def updateHeartbeat(runid: Long): Future[Int] = withUpdateMetric(Counters.StopStartUpdates) {
    // The future yields the updated row count, 0 when no row has this runid.
    val q = for { l <- StartStop if l.runid === runid } yield l.heartbeat_ts
    val uAction = q.update(new Timestamp(System.currentTimeMillis))
    database.run(uAction)
  }
}
