/*
 * Reads and writes a key/value table whose rows carry a value and a last-modified timestamp, using
 * Slick on H2, with every call counted by a metric. Most methods return the Future from
 * database.run, but contextExists blocks. addContext stamps rows with the current time, and
 * getModifiedContext compares that stamp with the caller's timestamp.
 */
package com.solvador.scalar.model

import com.solvador.scalar.h2.h2utils.ContextTable
import org.joda.time.DateTime
import slick.jdbc.H2Profile.api._

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.Duration

object ContextTableDao extends ConfigDatabaseAccess with TableInfo{
  private val ContextTable = TableQuery[ContextTable]
  override def name = ContextTable.baseTableRow.tableName
  override def ddl = ContextTable.schema

  /**
   * Blocks the caller with no timeout until the count arrives; any count above zero means the key
   * exists.
   */
  def contextExists(key: String) = withRequestMetric(Counters.ContextTableRequests) { Await.result( database.run(
    ContextTable.filter(c => c.key === key).length.result), Duration.Inf) > 0  }

  def getContextForKey(key:String) = withRequestMetric(Counters.ContextTableRequests) {
    val ex = new Exception(s"key $key not found in Context table")
    flat( database.run(ContextTable.filter(c=> c.key === key).map(c=> (c.mutable_value,c.LastModified)).result.headOption), ex )
  }

  def getMpsKeys() = withRequestMetric(Counters.ContextTableRequests) {
    val commonkey ="Common"
    database.run(ContextTable.filter(_.key =!= commonkey).map(_.key).result)
  }

  def getAllKeys() = withRequestMetric(Counters.ContextTableRequests) {
    database.run(ContextTable.map(_.key).result)
  }

  def getModifiedContext(key:String,ts:java.sql.Timestamp)  = withRequestMetric(Counters.ContextTableRequests){
    val q= ContextTable.filter(c=> c.key === key && c.LastModified > ts).map(c=> (c.mutable_value,c.LastModified)).result.headOption
    val res=database.run(q)
    // a newer value is also recorded in the audit table
    res.foreach(mc => mc.foreach( imm => AuditContextDao.insertModifiedContext(key, imm._1, new DateTime(imm._2.getTime))))
    // Wraps the optional row twice more, e.g. a match becomes Some(Some(Some((value, ts)))), so
    // flatDefault gets its expected shape with None as default.
    val x = res.map[Option[Option[Option[(String, java.sql.Timestamp)]]]]{ mc => Option(Option(mc)) }
    flatDefault[Option[(String, java.sql.Timestamp)]](x,None)
  }

  def addContext(key:String,mvalue:String)= withCreateMetric(Counters.SplTableCreates) {
    // Wall-clock millis at call time, so a later getModifiedContext with an earlier timestamp will
    // return this value.
    val newTimeStamp =new java.sql.Timestamp((new java.util.Date).getTime)
    val q = ContextTable.insertOrUpdate((key,mvalue,newTimeStamp))
    database.run(q)
  }

  def deleteAll() = withCreateMetric(Counters.SplTableCreates) {
    database.run(ContextTable.delete)
  }
  def deleteKey(key: String) = withCreateMetric(Counters.SplTableCreates) {
    database.run(ContextTable.filter(ele => ele.key === key).delete)
  }
}
