/*
 * Tests the utils module: date formatting, a future timeout helper, sequencing an HList of futures
 * through the mixed-in HListFutureReducer, the regex helpers, and the strip, split and String
 * extension methods. The companion object owns one lazy ActorSystem, which the class imports as an
 * implicit so the calls have it in scope. The companion's @AfterClass method terminates it once
 * all tests have run. The local await blocks up to 30 seconds on each result.
 */
package com.solvador.scalar.utils

import java.text.SimpleDateFormat
import java.util.TimeZone

import akka.actor.ActorSystem
import com.solvador.scalar.utils.StringUtils._
import org.junit.Assert._
import org.junit.{ AfterClass, Test }
import shapeless.{ ::, HNil }
import scala.concurrent.{ Await, Future, Promise }
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.util.Try

object UtilsTest {
  implicit lazy val system: ActorSystem = ActorSystem("utils")
  @AfterClass def stop(): Unit = Await.result(system.terminate(), 30.seconds)
}

class UtilsTest extends HListFutureReducer {
  import UtilsTest.system
  private def await[T](f: Future[T]) = Await.result(f, 30.seconds)

  @Test def datesInAFormat(): Unit = {
    val utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    // Fixing UTC makes 60000 ms format as 1970-01-01 00:01:00 whatever the machine's time zone.
    utc.setTimeZone(TimeZone.getTimeZone("UTC"))
    assertEquals("1970-01-01 00:01:00", DateTimeUtils.convertMillisToFormat(60000L, utc))
    // Expected shape: eight digits, an underscore, then hours, minutes, seconds and milliseconds
    // separated by colons.
    assertTrue(DateTimeUtils.currentTimeInString.matches("""\d{8}_\d\d:\d\d:\d\d:\d{3}"""))
  }

  @Test def futureWithATimeout(): Unit = {
    assertEquals(1, await(FutureUtils.onCompleteAny(Future.successful(1), 5.seconds)))
    // The promise never completes, so the 50 ms limit fails the future with the message "Timeout".
    val late = FutureUtils.onCompleteAny(Promise[Int]().future, 50.millis)
    assertEquals("Timeout", Try(await(late)).failed.get.getMessage)
    assertEquals(2, await(FutureUtils.onCompleteAny({ 1 + 1 }, 5.seconds)))
  }

  @Test def sequencesAnHListOfFutures(): Unit = {
    assertEquals(1 :: "a" :: HNil, await(hsequence(Future(1) :: Future("a") :: HNil)))
    // One failed element fails the whole sequence with that element's exception.
    val failed = hsequence(Future(1) :: Future.failed[String](new Exception("boom")) :: HNil)
    assertEquals("boom", Try(await(failed)).failed.get.getMessage)
  }

  @Test def matching(): Unit = {
    // A null pattern counts as a match in relaxed mode, even against null text, but null text
    // never matches a real pattern, and strict and plain matching reject a null pattern.
    assertTrue(MatchUtils.matchFoundRelaxed(null, "x") && MatchUtils.matchFoundRelaxed(null, null))
    assertFalse(MatchUtils.matchFoundRelaxed("x".r, null) || MatchUtils.matchFoundStrict(null, "x") || MatchUtils.matchFound(null, "x"))
    assertTrue(MatchUtils.matchFound("b+".r, "abbc") && !MatchUtils.matchFoundStrict("z".r, "abc"))
    // Turns the two-character sequence backslash-t into a tab and drops the trailing backslash.
    assertEquals("a\tb", MatchUtils.escape("a\\tb\\"))
    assertTrue(MatchUtils.multilinepattern("a\\nb") && !MatchUtils.multilinepattern("a\nb"))
    // The text is split on CRLF or LF and the groups of the first matching line are returned, so
    // 12-34 wins over 56-78; if no line matches, the result is None.
    assertEquals(Some(List("12", "34")), MatchUtils.matchedContent("""(\d+)-(\d+)""".r, "x\r\n12-34\n56-78"))
    assertEquals(None, MatchUtils.matchedContent("""(\d+)""".r, "a\nb"))
  }

  @Test def stripSplitAndStrings(): Unit = {
    // One matched pair is removed from each end: "//b//" becomes "/b/". The unpaired "\"c" and the
    // lone "/" stay unchanged.
    assertEquals(Seq("a", "/b/", "\"c", "x", "/"), Seq("'a'", "//b//", "\"c", "x", "/").map(StripUtils.stripQuotes))
    assertEquals("'", StripUtils.strip("'", '\'', '\''))
    assertEquals(Seq("a", "b", "c", "(d]"), Seq(StripUtils.stripBrackets("<a>"), StripUtils.stripParens("(b)"),
      StripUtils.stripBigBrackets("[c]"), StripUtils.stripParens("(d]")))
    // The empty line between two line breaks yields an empty string.
    assertEquals(Seq("a", "b", ""), SplitUtils.splitOnNewLine("a\r\nb\n\nc").take(3).toSeq)
    assertEquals("v", " v ".getOrThrow(new Exception))
    assertEquals("missing", Try((null: String).getOrThrow(new Exception("missing"))).failed.get.getMessage)
    // Whitespace-only text counts as null or empty.
    assertTrue("  ".isNullOrEmpty && "12".isLongNumber && !"1.5".isLongNumber && "1.5".isDoubleNumber)
    assertEquals("a_b_c", "a/b:c".`replace/And:to_`)
    // "$" is inserted literally, not read as a regex group reference.
    assertEquals(("a\\b", "a$b"), ("a/b".forwardSlashTo("\\"), "a/b".forwardSlashTo("$")))
    assertEquals("", (null: String).nullToEmptyStr)
  }
}
