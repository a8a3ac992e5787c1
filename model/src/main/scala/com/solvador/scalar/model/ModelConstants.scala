/*
 * Enumerations for file formats, bundle kinds, bundle signature states, success or failure,
 * completion email kinds and email recipient fields, each with a type alias for its Value.
 */
package com.solvador.scalar.model

object FileFormat extends Enumeration {
  type GBFileType = Value
  val Xml, Json, Default = Value
}
object BundleType extends Enumeration {
  type BundleType = Value
  val CompressedFile, RegularFile, BundleDirectory, StreamFile = Value
}
object BundleSignatureState extends Enumeration {
  type BundleSignatureState = Value
  val New, Parsed, Duplicate, Failed, Partial = Value
}
object Status extends Enumeration {
  type Status = Value
  val Success, Failed = Value
}
object BundleDoneEmailType extends Enumeration {
  type BundleDoneEmailType = Value
  val BundleDone, BundleFailure, BundlePartialSuccess, BundleDuplicate = Value
}
object EmailFlag extends Enumeration {
  /**
   * Code names this type EmailFlag.toType.
   */
  type toType = Value
  val TO, CC, BCC = Value
}
