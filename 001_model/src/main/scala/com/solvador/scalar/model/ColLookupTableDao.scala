package com.solvador.scalar.model

import com.solvador.scalar.h2.h2utils.ColLookup
import slick.jdbc.H2Profile.api._
import slick.lifted.TableQuery

object ColLookupTableDao extends ConfigDatabaseAccess with TableInfo {

  private val ColLookup = TableQuery[ColLookup]
  /**
   * The name comes from the ColLookup row class, so renaming the table there changes what this
   * reports.
   */
  override def name = ColLookup.baseTableRow.tableName

  override def ddl = ColLookup.schema

  def loadLookupValue(): Map[String, Map[LookupKey, String]] = {
    withRequestMetric(Counters.ColLookupRequests) {

      // TODO: currently we are not fetching anything from DB. Fill this function to load data from DB
      Map[String, Map[LookupKey, String]]()
    }
  }
}
