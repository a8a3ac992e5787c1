package com.solvador.scalar.utils

import scala.util.control.Exception
import scala.util.matching.Regex

object MatchUtils {
  /** A utility function to match a string with regex.
    *  Both r and v should be not null and v must match with r to return true.
    *
    * @param r - Regular Expression should not be null
    * @param v - value, should not be null.
    * @return true if v is matching with r, otherwise false where both r and v should not be null.
    */
  def matchFound(r: Regex, v: String): Boolean = (r, v) match {
    // Type patterns never match null, so a null r or v falls through to false.
    case (r: Regex, v: String) => r.findFirstMatchIn(v).nonEmpty
    case _                     => false
  }

  /**
   * A utility function to relax on the matching criteria. If r is null, it returns true indicating a match.
   * Typically used for if conditions on rules where null condition check is expected to return true.
   *
   * @param r - Regular Expression
   * @param v - value.
   * @return true if
   *         (1) r is null                    or
   *         (2) r and v are not null and v matches with r;
   *         false if r is not null and v is null.
   */
  def matchFoundRelaxed(r: Regex, v: String): Boolean = (r, v) match {
    // The null-regex case comes first, so (null, null) yields true.
    case (null, _)             => true
    case (_, null)             => false
    case (r: Regex, v: String) => r.findFirstMatchIn(v).nonEmpty
  }

  /**
   * A modification of <code>matchFoundRelaxed</code> that returns false when the regular expression is null.
   *
   * @return false if r is null or v is null                                                   or
   *         true if r is non-null, v is non-null and v contains a substring matching with r
   *         false if r is non-null, v is non-null and no substring of v is matched by r.
   */
  def matchFoundStrict(r: Regex, v: String): Boolean = (r, v) match {
    case (null, _)             => false
    case (_, null)             => false
    case (r: Regex, v: String) => r.findFirstMatchIn(v).nonEmpty
  }

  /** Resolves backslash escapes (\b, \f, \n, \r, \t); any other escaped character is kept as is.
    */
  def escape(x: String): String = if (!x.contains('\\')) x
  else {
    // A trailing lone backslash sets esc and is then dropped, e.g. "a\tb\" gives "a", TAB, "b".
    var res = ""; var esc = false
    for (c <- x) {
      if (esc) {
        res = res + (c match {
          case 'b' => '\b'; case 'f' => '\f'; case 'n' => '\n'
          case 'r' => '\r'; case 't' => '\t'; case c   => c
        }); esc = false
      } else if (c == '\\') esc = true
      else res = res + c
    }; res
  }

  /** True if x contains the literal sequence \n or \r.
    */
  def multilinepattern(x: String): Boolean = {
    x.contains("\\n") || x.contains("\\r")
  }

  /**
   * Applies a regular expression to a multi-line string and returns the target regex-specified group on success.
   * @param r A regular expression instance.
   * @param v A multi-line string instance.
   * @return `Some` of a list of strings containing the matched regular expression groups on a successful single-line match.
   *         `None` if no match is found.
   */
  def matchedContent(r: Regex, v: String): Option[List[String]] = {
    val lines = SplitUtils.splitOnNewLine(v)
    val numOfLines = lines.length

    @scala.annotation.tailrec
    def loop(index: Int, optr: Option[List[String]]): (Option[List[String]]) =
      (numOfLines, index, optr) match {
        // Stops at the first line that matches, so later matching lines are never seen.
        case (numOfLines, index, optr) if index >= numOfLines || optr.nonEmpty => optr
        case (numOfLines, index, _) =>
          // Regex.unapplySeq needs the whole line to match an anchored regex, and yields its
          // groups, e.g. "(\d+)-(\d+)" on "12-34" gives Some(List("12","34")).
          val opt = r.unapplySeq(lines(index))
          loop(index + 1, opt)
      }
    loop(0, None)
  }
}

object StripUtils {

  /**
   * For given string,
   *   if its starting and ending characters are y and z respectively
   *   remove the first and last characters, ie, y and z.
   */
  def strip(x: String, y: Char, z: Char) = if (x == null || x.length < 2 || !(x.head == y && x.last == z)) x
  else x.init.tail

  def stripQuotes(x: String) = if (x == null || x.length < 2 ||
    !((x.head == '\'' && x.last == '\'') || (x.head == '/' && x.last == '/') || (x.head == '"' && x.last == '"'))) x
  else x.init.tail

  def stripBrackets(x: String) = strip(x, '<', '>')

  def stripParens(x: String) = strip(x, '(', ')')

  def stripBigBrackets(x: String) = strip(x, '[', ']')
}

object SplitUtils {
  /**
   * Splits a string of potentially multiple lines into an array of strings on line termination boundaries.
   * @param str A string possibly containing multiple lines.
   * @return An array of lines.
   */
  def splitOnNewLine(str: String): Array[String] = str.split("\r?\n")
}

object StringUtils {

  implicit class StringOps(val str: String) extends AnyVal {
    /**
     * Whitespace-only strings count as empty.
     */
    def isNotNullAndNotEmpty = str != null && !str.trim.isEmpty
    def isNullOrEmpty = !isNotNullAndNotEmpty
    def isNull = str == null
    def isNotNull = !isNull
    def isDefined = isNotNullAndNotEmpty
    def forwardSlashTo(delim: String) = str.replace("/", delim)
    def replaceForwardSlashAndColonToUnderscore = str.replaceAll("[/:]", "_")
    def `replace/And:to_` = replaceForwardSlashAndColonToUnderscore
    def nullToEmptyStr = if (str == null) "" else str
    def getOrThrow(t: Throwable) = {
      // Returns the trimmed value, not the original.
      if (isNotNullAndNotEmpty) str.trim else throw t
    }
    /**
     * allCatch turns any failure into false, including a null str.
     */
    def isLongNumber = Exception.allCatch.opt(str.toLong).isDefined
    def isDoubleNumber = Exception.allCatch.opt(str.toDouble).isDefined
  }
}
