/*
 * Checks the value model: ColumnType.get turning a DDL tuple, whose first two fields are a type
 * name and a length, into a column type; the typed accessors and the two notions of emptiness on
 * DataValue; and json4s conversion both ways through DataValueJsonSerializer.
 */
package com.solvador.scalar.model

import java.util.UUID

import org.json4s.{ DefaultFormats, Extraction }
import org.json4s.JsonAST._
import org.junit.Assert._
import org.junit.Test
import scala.util.Try

class ValuesTest {
  @Test def columnTypeFromTheDdl(): Unit = {
    import ColumnType._
    val ddl = (t: String, len: Int) => Option((t, len, "", ""))
    // int 32 maps to INTEGER and int 64 to LONG, real 32 to FLOAT and other reals to DOUBLE, an
    // unrecognised name to UNKNOWN, and a missing DDL (None) to STRING.
    assertEquals(Seq(INTEGER, LONG, FLOAT, DOUBLE, STRING, TIME, UNKNOWN, STRING),
      Seq(ddl("int", 32), ddl("int", 64), ddl("real", 32), ddl("real", 0), ddl("string", 0), ddl("time", 0), ddl("xml", 0), None)
        .map(get("col", _, 1)))
    // An empty type name fails instead of giving UNKNOWN.
    assertTrue(Try(get("col", ddl("", 0), 1)).isFailure)
  }

  @Test def typedDataValues(): Unit = {
    assertEquals("a", DataValue.getStringValue(StringValue("a")))
    assertEquals(Set("x"), DataValue.getSetValue(SetValue(Set("x"))))
    assertTrue(Try(DataValue.getStringValue(LongValue(1))).failed.get.isInstanceOf[ClassCastException])
    assertEquals("dflt", DataValue.getStringOrElse(None, "dflt"))
    assertEquals(3L, DataValue.getLongOrElse(Some(LongValue(3)), 0L))
    // DataValue.isEmpty treats an empty string as empty, yet StringValue("").nonEmpty is still
    // true, so the two checks differ.
    assertTrue(DataValue.isEmpty(StringValue("")) && StringValue("").nonEmpty && EmptyValue.isEmpty)
    assertTrue(Try(StringValue(null)).failed.get.isInstanceOf[IllegalArgumentException])
    assertTrue(Try(EmptyValue.toString).isFailure)
  }

  @Test def jsonFormBothWays(): Unit = {
    implicit val formats = DefaultFormats + new DataValueJsonSerializer
    assertEquals(Seq(JString("a"), JLong(2), JDouble(1.5), JBool(true)),
      Seq(StringValue("a"), LongValue(2), DoubleValue(1.5), BooleanValue(true)).map(Extraction.decompose))
    // A JSON object comes back as a StringValue holding its compact JSON text.
    assertEquals(Seq(StringValue("a"), LongValue(2), DoubleValue(1.5), BooleanValue(true), StringValue("""{"k":"v"}""")),
      Seq(JString("a"), JLong(2), JDouble(1.5), JBool(true), JObject("k" -> JString("v"))).map(Extraction.extract[DataValue](_)))
    val id = UUID.randomUUID()
    // Values with no JSON primitive of their own serialise as a UUID string, an array for the set,
    // and an object for the string map.
    assertEquals(Seq(JString(id.toString), JArray(List(JString("x"))), JObject("k" -> JString("v"))),
      Seq(UuidValue(id), SetValue(Set("x")), StringMapValue(Map("k" -> "v"))).map(Extraction.decompose))
  }
}
