package com.solvador.scalar.model

import com.github.tototoshi.slick.H2JodaSupport._

import com.solvador.scalar.h2.h2utils.AuditContextTable
import org.joda.time.DateTime

import scala.concurrent.Future

object AuditContextDao extends ConfigDatabaseAccess with TableInfo{

  import slick.jdbc.H2Profile.api._

  private val AuditContextTable = TableQuery[AuditContextTable]
  override def name = AuditContextTable.baseTableRow.tableName

  override def ddl = AuditContextTable.schema

  /**
   * Inserts a modified context row into the audit table
   * @param key - partial logging key 
   * @param mContext - mutable context
   * @param modified_ts - the timestamp at which the context was modified
   */
  def insertModifiedContext(key: String, mContext: String, modified_ts: DateTime) =
    withCreateMetric(Counters.AuditTableCreates) {
      val q =
        // Columns outside this three-column projection are left to the table's defaults.
        AuditContextTable.map(r => (r.key, r.mutable_value, r.LastModified)) += (key,
          mContext,
          modified_ts)

      database.run(q)
    }

  //delete records older than one month
  def deleteMonthOld() = withDeleteMetric(Counters.AuditTableDeletes) {
    // The cutoff is taken once from the local clock at call time, and rows stamped exactly at it
    // are kept; Joda clamps the day, so 31 March gives 28 or 29 February.
    val q = AuditContextTable.filter(_.LastModified < new DateTime().minusMonths(1)).delete
    database.run(q)
  }

}
