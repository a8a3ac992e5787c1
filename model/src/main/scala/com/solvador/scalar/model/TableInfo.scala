/*
 * Gives a table's name and its H2 schema description.
 */
package com.solvador.scalar.model

trait TableInfo {
  def name: String
  def ddl: slick.jdbc.H2Profile.SchemaDescription
}
