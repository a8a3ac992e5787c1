/*
 * Ties the shared start/stop DAO to the C2sStartStop H2 table, taking the table name and schema
 * from that Slick table.
 */
package com.solvador.scalar.model

import scala.concurrent.Future

import com.solvador.scalar.h2.h2utils.C2sStartStop

import slick.jdbc.H2Profile.SchemaDescription
import slick.jdbc.H2Profile.api.tableQueryToTableQueryExtensionMethods
import slick.lifted.TableQuery

object C2sStartStopDao extends StartStopDao {
  type T = C2sStartStop
  val StartStop = TableQuery[T]
  /**
   * The name is read from the table definition, so it follows any rename in C2sStartStop.
   */
  override def name = StartStop.baseTableRow.tableName
  override def ddl: SchemaDescription = StartStop.schema
  // Records a start entry for the configured c2s node
  def insert(): Future[Long] = insert(c2s_node_id)
}
