/*
 * Supplies the email template table's name and schema to the rules database access layer, and runs
 * no queries itself.
 */
package com.solvador.scalar.model

import com.solvador.scalar.h2.h2utils.EmailTemplateTable
import slick.jdbc.H2Profile.api._

object EmailTemplateDao extends RulesDatabaseAccess with TableInfo {
  private val EmailTemplateTable = TableQuery[EmailTemplateTable]
  override def name = EmailTemplateTable.baseTableRow.tableName
  override def ddl = EmailTemplateTable.schema
}
