package com.solvador.scalar.model

import com.solvador.scalar.model.types._
import shapeless.tag

object EmpsUtils {
  /**
   * Splits on '/', as joinMps joins. Needs at least three segments, else an empty tail throws;
   * extra segments are dropped, so "a/b/c/d" gives (a, b, c).
   */
  def splitMps(mps: String): MPS = {
    val x = mps.split('/')
    (tag[ManufacturerT][String](x.head), tag[ProductT][String](x.tail.head), tag[SchemaT][String](x.tail.tail.head))
  }

  def joinMps(mps: MPS): String = s"${mps._1}/${mps._2}/${mps._3}"

  /**
   * Same rule with four segments.
   */
  def splitCmps(cmps: String): CMPS = {
    val x = cmps.split('/')
    (tag[CustomerT][String](x.head), tag[ManufacturerT][String](x.tail.head), tag[ProductT][String](x.tail.tail.head), tag[SchemaT][String](x.tail.tail.tail.head))
  }

  def joinCmps(cmps: CMPS): String = s"${cmps._1}/${cmps._2}/${cmps._3}/${cmps._4}"

  def mpsFromCmps(cmps: CMPS): MPS = (cmps._2, cmps._3, cmps._4)

  def mpsStringFromCmps(cmps: CMPS): String = joinMps(mpsFromCmps(cmps))
}
