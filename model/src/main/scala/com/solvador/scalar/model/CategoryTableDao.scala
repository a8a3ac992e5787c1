/*
 * Looks up one category row by id in an H2 table through Slick, and exposes that table's name and
 * schema.
 */
package com.solvador.scalar.model

import scala.concurrent.Future
import slick.lifted.TableQuery
import scala.concurrent.ExecutionContext.Implicits.global
import slick.jdbc.H2Profile.api._
import com.solvador.scalar.h2.h2utils.{CategoryId, CategoryTable}

object CategoryTableDao extends RulesDatabaseAccess with TableInfo {

  private val CategoryTable = TableQuery[CategoryTable]

  override def name: String = CategoryTable.baseTableRow.tableName
  override def ddl = CategoryTable.schema

  def getCategoryRowForId(id: Int): Future[CategoryId] = withRequestMetric(Counters.CategoryTableRequest) {
    // Only the first match is kept, so an unknown id gives None here rather than a failed query.
    val q1 = database.run(CategoryTable.filter(_.id === id)
      .map(c => (c.name, c.created_ts, c.key, c.desc)).result.headOption)
    // The id comes from the argument, because the query selects only the other four columns.
    val q2 = q1.map(o => o.map(c => CategoryId(id, c._1, c._2, c._3, c._4)))
    val ex = new Exception(s"Category not found for id = $id")
    flat(q2, ex)
  }
}
