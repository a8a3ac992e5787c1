/*
 * Holds shared string keys and a UTC time zone as final vals in a trait, so any class mixing it in
 * uses them unqualified.
 */
package com.solvador.scalar.model.constants

import java.util.TimeZone;

trait Constants {
  final val GOLDEN = "golden"
  final val CATEGORYNAME = "categoryname"
  final val SUBCATEGORYNAME = "subcategoryname"
  final val BPROPERTIES = "b.properties"
  final val BTYPE = "b.type"
  final val BID = "b.id"
  final val BKEY = "key"
  final val BVALUE = "value"
  final val DUPLICATE = "duplicate"
  final val DEFAULT = "DEFAULT"

  final val TIMEZONE_UTC = TimeZone.getTimeZone("UTC")
}
