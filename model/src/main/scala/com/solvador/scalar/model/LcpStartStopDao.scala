/*
 * Ties the shared start/stop logic to the LcpStartStop table; insert() opens a run for
 * lcp_node_id, yielding its runid.
 */
package com.solvador.scalar.model

import com.solvador.scalar.h2.h2utils.LcpStartStop
import slick.jdbc.H2Profile.api._

import scala.concurrent.Future

object LcpStartStopDao extends StartStopDao {
  type T = LcpStartStop
  val StartStop = TableQuery[LcpStartStop]
  override def name = StartStop.baseTableRow.tableName
  override def ddl = StartStop.schema
  def insert(): Future[Long] = insert(lcp_node_id)
}
