package com.solvador.scalar.model

import scala.concurrent.Future

import com.solvador.scalar.h2.h2utils._

import slick.jdbc.H2Profile.api._

/**
 * Dao for Priority Table
 */
object PriorityTableDao extends RulesDatabaseAccess with TableInfo {

  import scala.concurrent.ExecutionContext.Implicits.global

  /**
   * Fully qualified because this val shares its name with the imported table class and would
   * otherwise shadow it.
   */
  private val PriorityTable = TableQuery[com.solvador.scalar.h2.h2utils.PriorityTable]

  override def name = PriorityTable.baseTableRow.tableName

  override def ddl = PriorityTable.schema

  def getPriorityRowForId(id: Int): Future[Priority] = withRequestMetric(Counters.PriorityTableRequest) {
    // headOption yields None for a missing id instead of failing the query.
    val q1 = database.run(PriorityTable.filter(_.id === id)
      .map(p => (p.name, p.created_ts, p.key, p.isEnabled))
      .result.headOption)
    // Build a priority object if DB returned something.
    val q2 = q1.map { po =>
      po.map {
        // The id comes from the argument, which the filter guarantees matches the row.
        case (name, cts, key, enabled) => Priority(id, name, cts, key, enabled)
      }
    }

    // Return the Future with exception set if the result is None.
    flat(q2, new Exception(s"Priority not found for id = $id"))
  }

}
