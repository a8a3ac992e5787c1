/*
 * A small tagged-value model with JSON mapping. DataValue is the common trait, EmptyValue marks
 * absence, and each NonEmptyValue subclass wraps one payload whose type is its member T. The
 * companion object reads payloads out by casting, tests emptiness, and falls back to defaults.
 * DataValueJsonSerializer turns JSON primitives and objects into these variants and writes them
 * back through json4s.
 */
package com.solvador.scalar.model

import java.util.UUID

import org.json4s.JsonAST.{JBool, JDouble, JLong, JObject, JString}
import org.json4s.{CustomSerializer, Extraction, JsonWriter}

import scala.reflect.ClassTag

object DataValue {

  /**
   * B is erased, so only the cast to NonEmptyValue is checked here. EmptyValue throws
   * ClassCastException at once, and null throws NullPointerException on value. A wrong variant
   * passes this cast and fails where the caller uses the result: getLongValue(StringValue("5"))
   * throws ClassCastException when the result is unboxed to Long.
   */
  private def getValue[B <: NonEmptyValue](value: DataValue) = {
    value.asInstanceOf[B].value
  }

  def getStringValue(value: DataValue): String = {
    getValue[StringValue](value)
  }
  def getLongValue(value: DataValue): Long = {
    getValue[LongValue](value)
  }
  def getDoubleValue(value: DataValue): Double = {
    getValue[DoubleValue](value)
  }
  def getBooleanValue(value: DataValue): Boolean = {
    getValue[BooleanValue](value)
  }
  def getBytesValue(value: DataValue): Array[Byte] = {
    getValue[BytesValue](value)
  }
  def getSetValue(value: DataValue): scala.collection.Set[String] = {
    getValue[SetValue](value)
  }
  def getStringMapValue(value: DataValue): scala.collection.Map[String, String] = {
    getValue[StringMapValue](value)
  }
  def getLongMapValue(value: DataValue): scala.collection.Map[String, Long] = {
    getValue[LongMapValue](value)
  }
  def getDoubleMapValue(value: DataValue): scala.collection.Map[String, Double] = {
    getValue[DoubleMapValue](value)
  }

  /**
   * Strings, sets and maps count as empty when they hold nothing. Long, double, boolean, UUID and
   * byte values are never empty, even a zero-length byte array.
   */
  def isEmpty(value: DataValue): Boolean = {
    value match {
      case null | EmptyValue           => true
      case StringValue(s)    => s.isEmpty
      case SetValue(s)       => s.isEmpty
      case StringMapValue(s) => s.isEmpty
      case LongMapValue(s)   => s.isEmpty
      case DoubleMapValue(s) => s.isEmpty
      case _                 => false
    }
  }
  /**
   * None, Some(EmptyValue) and a value of another variant give the default. The default is wrapped
   * in its value class and unwrapped again, so a null default also fails that class's require.
   */
  private def getOrElse[A, B <: NonEmptyValue : ClassTag](value: Option[DataValue], default: A, fn: A => B): B#T = {
    value match {
      // The ClassTag makes this pattern a runtime class check, so Some(LongValue(1)) with B =
      // StringValue does not match and yields the default.
      case Some(sv: B) => sv.value
      case _           => fn(default).value
    }
  }

  def getStringOrElse(value: Option[DataValue], default: String): String = {
    getOrElse[String, StringValue](value, default, StringValue(_))
  }
  def getLongOrElse(value: Option[DataValue], default: Long): Long = {
    getOrElse[Long, LongValue](value, default, LongValue(_))
  }
  def getDoubleOrElse(value: Option[DataValue], default: Double): Double = {
    getOrElse[Double, DoubleValue](value, default, DoubleValue(_))
  }
  def getBooleanOrElse(value: Option[DataValue], default: Boolean): Boolean = {
    getOrElse[Boolean, BooleanValue](value, default, BooleanValue(_))
  }
  def getBytesOrElse(value: Option[DataValue], default: Array[Byte]): Array[Byte] = {
    getOrElse[Array[Byte], BytesValue](value, default, BytesValue(_))
  }
  def getSetOrElse(value: Option[DataValue], default: scala.collection.Set[String]): scala.collection.Set[String] = {
    getOrElse[scala.collection.Set[String], SetValue](value, default, SetValue(_))
  }
}

trait DataValue {
  /**
   * Only EmptyValue counts here, unlike DataValue.isEmpty in the companion object, so
   * StringValue("") is nonEmpty by this method but empty by that one.
   */
  def isEmpty: Boolean = {
    this == null || this == EmptyValue
  }
  def nonEmpty: Boolean = {
    !isEmpty
  }
}
case object EmptyValue extends DataValue {
  /**
   * Interpolating or logging EmptyValue therefore throws instead of printing.
   */
  override def toString() = throw new Exception("toString called on EmptyValue")
}
abstract class NonEmptyValue extends DataValue {
  // Subclasses must consider overriding equals & hashCode methods for types other than String & Long
  type T
  val value: T
  override def toString() = value.toString()
  // A null payload fails with IllegalArgumentException at construction. Boolean, Long and Double
  // payloads are boxed here and always pass.
  require(value != null)
}
case class BooleanValue(override val value: Boolean) extends NonEmptyValue {
  type T = Boolean
}
case class LongValue(override val value: Long) extends NonEmptyValue {
  type T = Long
}
case class DoubleValue(override val value: Double) extends NonEmptyValue {
  type T = Double
}
case class StringValue(override val value: String) extends NonEmptyValue {
  type T = String
}
case class UuidValue(override val value: UUID) extends NonEmptyValue {
  type T = UUID
}
/**
 * Case-class equality compares the array by reference, so two BytesValue holding equal bytes are
 * not equal.
 */
case class BytesValue(override val value: Array[Byte]) extends NonEmptyValue {
  type T = Array[Byte]
}
case class SetValue(override val value: scala.collection.Set[String]) extends NonEmptyValue {
  type T = scala.collection.Set[String]
}
case class StringMapValue(override val value: scala.collection.Map[String, String]) extends NonEmptyValue {
  type T = scala.collection.Map[String, String]
}
case class LongMapValue(override val value: scala.collection.Map[String, Long]) extends NonEmptyValue {
  type T = scala.collection.Map[String, Long]
}
case class DoubleMapValue(override val value: scala.collection.Map[String, Double]) extends NonEmptyValue {
  type T = scala.collection.Map[String, Double]
}

/**
 * Only JSON strings, longs, doubles, booleans and objects are matched when reading. Other JSON
 * values find no case in this serializer.
 */
class DataValueJsonSerializer extends CustomSerializer[DataValue]( format => (
  {
    case JString(s)    => StringValue(s)
    case JLong(num)    => LongValue(num)
    case JDouble(num)  => DoubleValue(num)
    case JBool(value)  => BooleanValue(value)
    // The object is kept as its JSON text, so it serializes back as a JString, not an object.
    case JObject(obj)  => StringValue(JsonWriter.streaming(new java.io.StringWriter)(format).addJValue(JObject(obj)).result.toString)
  },
  {
    case x: StringValue  => JString(DataValue.getStringValue(x))
    case x: LongValue    => JLong(DataValue.getLongValue(x))
    case x: DoubleValue  => JDouble(DataValue.getDoubleValue(x))
    case x: BooleanValue => JBool(DataValue.getBooleanValue(x))
    // The UUID is written as its text, so reading it back gives a StringValue, not a UuidValue.
    case x: UuidValue    => JString(x.value.toString)
    // Bytes and sets become arrays, and maps objects.
    case x: NonEmptyValue => Extraction.decompose(x.value)(format)
    // EmptyValue reaches a cast to StringValue and throws ClassCastException.
    case x: DataValue    => JString(DataValue.getStringValue(x))
  }
))
