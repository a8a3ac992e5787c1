/*
 * Declares a versioned table: its expected version string, the stored version read asynchronously,
 * and an insert.
 */
package com.solvador.scalar.model
import scala.concurrent._

trait DBVersion extends TableInfo {
  def getValidVersion: String
  def getDbVersion: Future[String]
  def insert(version: String): Future[Any]
}
