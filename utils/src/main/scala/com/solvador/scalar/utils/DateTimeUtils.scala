/*
 * Formats epoch milliseconds, or the current system time, as text through a caller-supplied
 * DateFormat or a default pattern.
 */
package com.solvador.scalar.utils

import java.text.{DateFormat, SimpleDateFormat}
import java.util.Calendar

object DateTimeUtils {
  /**
   * Being a def, each call builds a new SimpleDateFormat, so callers never share one mutable
   * instance.
   */
  def defaultFormat = new SimpleDateFormat("yyyyMMdd_HH:mm:ss:SSS")

  def convertMillisToFormat(milliSeconds: Long, format: DateFormat): String = {
    val calendar = Calendar.getInstance()
    calendar.setTimeInMillis(milliSeconds)
    format.format(calendar.getTime)
  }

  def currentTimeInString(format: DateFormat) = convertMillisToFormat(System.currentTimeMillis, format)

  def currentTimeInString: String = DateTimeUtils.currentTimeInString(defaultFormat)
}
