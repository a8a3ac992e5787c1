package com.solvador.scalar.model

import java.io.File

import com.solvador.scalar.model.types._
import shapeless.tag

object EmpsUtils {
  /**
   * Needs at least three separator-delimited segments, else an empty tail throws; extra segments
   * are dropped, so "a/b/c/d" gives (a, b, c).
   */
  def splitMps(mps: String): MPS = {
    val x = mps.split(File.separator)
    (tag[ManufacturerT](x.head), tag[ProductT](x.tail.head), tag[SchemaT](x.tail.tail.head))
  }

  def joinMps(mps: MPS): String = s"${mps._1}/${mps._2}/${mps._3}"

  /**
   * Same rule with four segments.
   */
  def splitCmps(cmps: String): CMPS = {
    val x = cmps.split(File.separator)
    (tag[CustomerT](x.head), tag[ManufacturerT](x.tail.head), tag[ProductT](x.tail.tail.head), tag[SchemaT](x.tail.tail.tail.head))
  }

  def joinCmps(cmps: CMPS): String = s"${cmps._1}/${cmps._2}/${cmps._3}/${cmps._4}"

  def mpsFromCmps(cmps: CMPS): MPS = (cmps._2, cmps._3, cmps._4)

  def mpsStringFromCmps(cmps: CMPS): String = joinMps(mpsFromCmps(cmps))
}
