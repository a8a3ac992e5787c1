package com.solvador.scalar.h2

/**
 * Keys of the loader table rows that the configuration objects read.
 */
object ConfigCategories {
  val containers = "containers"
  val exit_codes = "exit_codes"
  val mime = "mime"
  val paths = "paths"
  val spl = "spl"
  val optional = "optional"
}
