/*
 * Reads and updates the per-file tracking rows of the ops table through Slick on H2, where a row
 * is found by file name plus seenId and grouped by its spl (mps) value. Each row carries a parse
 * state (pstate), a C2S load state (c2state), one failure column per downstream store, and
 * free-text notes. Every public method wraps its work in a create, update, request or delete
 * metric wrapper. Most methods block on the result through getFutureResult, while the insert,
 * delete and some query methods hand back the Future instead. The seenid-wide error updates call
 * getNamesBySeenId and appendError to add the error text to each file's notes.
 */
package com.solvador.scalar.model

import java.sql.Timestamp

import com.solvador.scalar.h2.h2utils.{OpsTable, Ops}
import com.solvador.scalar.model.types._
import scala.concurrent.duration.Duration
import scala.concurrent.{Future, Await}
import scala.util.matching.Regex
import com.solvador.scalar.h2.h2utils.OpsConfigurations
import com.solvador.scalar.h2.h2utils.OpsConfigurations._
import scala.concurrent.ExecutionContext.Implicits.global

/**
 * The imports below bring in the Slick H2 query operators and the custom column mappings that let
 * enum-typed columns such as pstate, c2state and file_type be compared with ===.
 */
object OpsDao extends OpsDatabaseAccess with TableInfo with Logger {
  import OpsConfigurations.h2types._ //Column Mappers & Query Mappers
  import slick.jdbc.H2Profile.api._

  /**
   * Blocks the calling thread with no timeout until the action finishes. If the database action
   * fails, Await.result rethrows that exception to whoever called the DAO method.
   */
  private def getFutureResult[T](res: Future[T]): T = Await.result(res, Duration.Inf)
  private lazy val logger = Logging(this)

  /**
   * In type position OpsTable still means the imported row class, as in TableQuery[OpsTable]; in
   * expressions below it means this query value.
   */
  private val OpsTable = TableQuery[OpsTable]

  override def name = OpsTable.baseTableRow.tableName

  override def ddl = OpsTable.schema

  /**
   * Adds the whole vector as one batch insert. Slick's ++= gives Option[Int] because some drivers
   * cannot report a batch row count, so None does not mean nothing was written.
   */
  def insertALL(opsBatch: Vector[Ops]): Future[Option[Int]] =
    withCreateMetric(Counters.OpsCreates) {
      database.run(OpsTable ++= opsBatch)
    }

  /**
   * Only rows of this seenid that are still in Parsing go back to Seen; rows in other states are
   * left alone. The result is the number of rows changed, and it is 0 when none were in Parsing.
   */
  def updateParsingToSeen(seenid: Seenid): Int =
    withUpdateMetric(Counters.OpsUpdates) {
      val q = for {
        l <- OpsTable if l.seenId === seenid && l.pstate === ProcessingState.Parsing
      } yield l.pstate
      getFutureResult(database.run(q.update(Some(ProcessingState.Seen))))
    }

  /**
   * Writes the state and the file type in a single UPDATE. Unlike the neighbouring update methods,
   * this one returns the Future without waiting for it.
   */
  def updateStateTypeByNameSeenId(name: String, seenid: Seenid)(
      state: ProcessingState, ftype: FileType): Future[Int] =
    withUpdateMetric(Counters.OpsUpdates) {
      val q = for {
        l <- OpsTable if l.name === name && l.seenId === seenid
      } yield (l.pstate, l.file_type)
      database.run(q.update((Some(state), ftype)))
    }

  def updateStateByNameSeenId(name: String, seenid: Seenid)(state: ProcessingState): Int =
    withUpdateMetric(Counters.OpsUpdates) {
      val q = for {
        l <- OpsTable if l.name === name && l.seenId === seenid
      } yield l.pstate
      getFutureResult(database.run(q.update(Some(state))))
    }

  /**
   * Writes the completion time and the new state together; passing None for completed sets that
   * column to null.
   */
  def updateStateCompletedByNameSeenId(name: String, seenid: Seenid)(
      tostate: ProcessingState, completed: Option[Timestamp]) =
    withUpdateMetric(Counters.OpsUpdates) {
      val q = for {
        l <- OpsTable if l.name === name && l.seenId === seenid
      } yield (l.completed, l.pstate)
      getFutureResult(database.run(q.update((completed, Some(tostate)))))
    }

  /**
   * Applies the state to every row of the seenid, whatever its name.
   */
  def updateStateBySeenId(seenid: Seenid)(to: ProcessingState): Int =
    withUpdateMetric(Counters.OpsUpdates) {
      val q = for {
        l <- OpsTable if l.seenId === seenid
      } yield l.pstate
      getFutureResult(database.run(q.update(Some(to))))
    }

/**
 * Filters on spl alone, so every row of that mps gets the new state, across all of its seenids.
 */
def updateStateByMPS(mps: String)(to: ProcessingState): Int = withUpdateMetric(Counters.OpsUpdates) {
  val q = for { l <- OpsTable if l.spl === mps } yield l.pstate
  getFutureResult(database.run(q.update(Some(to))))
}    

  def updateRedisError(name: String, seenid: Seenid, state: RedisFailure): Int =
    withUpdateMetric(Counters.OpsUpdates) {
      val q = for {
        l <- OpsTable if l.seenId === seenid && l.name === name
      } yield (l.pfailure)
      getFutureResult(database.run(q.update(Some(state))))
    }

  def updateCassandraError(name: String, seenid: Seenid, state: CassandraFailure): Int =
    withUpdateMetric(Counters.OpsUpdates) {
      val q = for {
        l <- OpsTable if l.name === name && l.seenId === seenid
      } yield (l.cafailure)
      getFutureResult(database.run(q.update(Some(state))))
    }

  // Besides the Kafka failure, this also sets pstate to Partial. The Redis, Cassandra, Solr, Rules
  // and Alerts per-name variants change only their own failure column.
  def updateKafkaError(name: String, seenid: Seenid, state: KafkaFailure): Int =
    withUpdateMetric(Counters.OpsUpdates) {
      val q = for {
        l <- OpsTable if l.name === name && l.seenId === seenid
      } yield (l.kfailure, l.pstate)
      getFutureResult(database.run(q.update((Some(state), Some(ProcessingState.Partial)))))
    }

  // Sets the Cassandra failure on every row of the seenid and then appends the error to each
  // name's notes, one select and one update per name. The returned count comes from the first
  // update, not from the appends.
  def updateCassandraError(seenid: Seenid, state: CassandraFailure, error: String): Int =
    withUpdateMetric(Counters.OpsUpdates) {
      val q = for {
        l <- OpsTable if l.seenId === seenid
      } yield (l.cafailure)
      val updated = getFutureResult(database.run(q.update(Some(state))))
      getNamesBySeenId(seenid) map (appendError(_, seenid)(error))
      updated
    }

  def updateKafkaError(seenid: Seenid, state: KafkaFailure): Int =
    withUpdateMetric(Counters.OpsUpdates) {
      val q = for {
        l <- OpsTable if l.seenId === seenid
      } yield (l.kfailure, l.pstate)
      getFutureResult(database.run(q.update((Some(state), Some(ProcessingState.Partial)))))
    }

  def updateSolrError(name: String, seenid: Seenid, state: SolrFailure): Int =
    withUpdateMetric(Counters.OpsUpdates) {
      val q = for {
        l <- OpsTable if l.name === name && l.seenId === seenid
      } yield (l.sfailure)
      getFutureResult(database.run(q.update(Some(state))))
    }

  def updateRulesError(name: String, seenid: Seenid, state: RulesFailure): Int =
    withUpdateMetric(Counters.OpsUpdates) {
      val q = for {
        l <- OpsTable if l.name === name && l.seenId === seenid
      } yield (l.rfailure)
      getFutureResult(database.run(q.update(Some(state))))
    }

  // Follows the same flow as the seenid-wide Cassandra variant: a bulk failure update, then one
  // appendError call per file name of the seenid.
  def updateRulesError(seenid: Seenid, state: RulesFailure, error: String): Int =
    withUpdateMetric(Counters.OpsUpdates) {
      val q = for {
        l <- OpsTable if l.seenId === seenid
      } yield (l.rfailure)
      val updated = getFutureResult(database.run(q.update(Some(state))))
      getNamesBySeenId(seenid) map (appendError(_, seenid)(error))
      updated
    }

  def updateAlertsError(name: String, seenid: Seenid, state: AlertsFailure): Int =
    withUpdateMetric(Counters.OpsUpdates) {
      val q = for {
        l <- OpsTable if l.name === name && l.seenId === seenid
      } yield (l.afailure)
      getFutureResult(database.run(q.update(Some(state))))
    }

  // Declared as Unit, so both the update count and the append counts are discarded.
  def updateAlertsError(seenid: Seenid, state: AlertsFailure, error: String): Unit =
    withUpdateMetric(Counters.OpsUpdates) {
      val q = for {
        l <- OpsTable if l.seenId === seenid
      } yield (l.afailure)
      getFutureResult(database.run(q.update(Some(state))))
      getNamesBySeenId(seenid) map (appendError(_, seenid)(error))
    }

  // Replaces the notes of every row of the seenid instead of appending to them. The error is cut
  // to 4096 characters and each row is marked Failed.
  def updateErrorBySeenId(seenid: Seenid, err: String) =
    withUpdateMetric(Counters.OpsUpdates) {
      val q = for { l <- OpsTable if l.seenId === seenid } yield (l.notes, l.pstate)
      getFutureResult(database.run(q.update((Some(truncate_notes(err)), Some(ProcessingState.Failed)))))
    }

  // The state, context and context-failure write runs first and its count is ignored. The method's
  // result is appendError's count of matching rows.
  def updateErrorStateByNameSeenId(name: String, seenid: Seenid)(error: String,
    state: ProcessingState, cxtStr: Option[String], contextFailure: ContextFailure) =
    withUpdateMetric(Counters.OpsUpdates) {
      val q = for {
        l <- OpsTable if l.name === name && l.seenId === seenid
      } yield (l.pstate, l.context, l.cofailure)

      getFutureResult(database.run(q.update((Some(state), cxtStr, Some(contextFailure)))))

      appendError(name, seenid)(error)
    }

  // Stores pos in linepos, which getPosition reads back for the same seenid and file name.
  def updateFilePosition(seenid: Seenid, fname: String, pos: Long): Int =
    withUpdateMetric(Counters.OpsUpdates) {
      val q = for {
        l <- OpsTable if l.name === fname && l.seenId === seenid
      } yield (l.linepos)
      getFutureResult(database.run(q.update(pos)))
    }

  // Only the first matching row's notes are read. headOption.flatten turns both "no row" and "null
  // notes" into None, so both cases start the notes fresh.
  def appendError(name: String, seenid: Seenid)(error: String): Int =
    withUpdateMetric(Counters.OpsUpdates) {
      val fstmt = for {
        l <- OpsTable if l.name === name && l.seenId === seenid
      } yield l.notes

      getFutureResult(database.run(fstmt.result)).headOption.flatten match {
        // Notes are empty: the error alone is written, cut to 4096 characters.
        case None => getFutureResult(database.run(fstmt.update(Some(truncate_notes(error)))))
        case Some(err) => {
          // When the existing notes are 4000 characters or longer, this branch does nothing and
          // the new error is dropped. Otherwise the notes are joined with a newline and cut. For
          // example, 3990 characters plus a newline plus a 200-character error makes 4191
          // characters, which are stored as the first 4096.
          if (err.length() < 4000) {
            val updated_err = err + "\n" + error // If length is more than 4k chars, we don't append
            getFutureResult(database.run(fstmt.update(Some(truncate_notes(updated_err)))))
          }
        }
      }
      // The result is the number of rows matching name and seenid, counted by a separate query; it
      // is not the length of the notes.
      getFutureResult(database.run(fstmt.length.result))
    }

  // Keeps at most the first 4096 characters and leaves shorter strings unchanged; a 5000-character
  // string becomes 4096 characters.
  private def truncate_notes(notes: String): String = notes.substring(0, math.min(notes.length(), 4096))

  //update started, context, parser, system, ec, obsts
  def updateStartedContextByNameSeenId(name: String, seenid: Seenid)(
    started: Option[Timestamp], cxtStr: Option[String], splinstance: Splinstance,
      customer: Customer, sysid: Sysid, obsts: Obsts) =
    withUpdateMetric(Counters.OpsUpdates) {
      val q = for {
        l <- OpsTable if l.name === name && l.seenId === seenid
      } yield (l.started, l.context, l.parser, l.ec, l.system, l.obsts)
      // Slick matches tuple members by position, so this value tuple must keep the order of the
      // yield above. Parser and system are wrapped in Some, and the others are passed as given.
      getFutureResult(database.run(q.update((started, cxtStr, Some(splinstance), customer, Some(sysid), obsts))))
    }

  def updateLogVaultStateByNameSeenId(name: String, seenid: Seenid)(state: LogVaultState): Int =
    withUpdateMetric(Counters.OpsUpdates) {
      val q = for {
        l <- OpsTable if l.name === name && l.seenId === seenid
      } yield (l.lvstate)
      getFutureResult(database.run(q.update(Some(state))))
    }

  def updateLineCount(name: String, seenid: Seenid)(linecount: Long) =
    withUpdateMetric(Counters.OpsUpdates) {
      val q = for {
        l <- OpsTable if l.name === name && l.seenId === seenid
      } yield (l.linecount)
      getFutureResult(database.run(q.update(Some(linecount))))
    }

  // Resets every row of the seenid to a fresh Seen state. obsts becomes t0 and seen becomes tnow,
  // while started, completed, all six failure columns, parser, context, system and notes are
  // cleared.
  def updateOpsForREST(seenid: Seenid)(t0: Timestamp, tnow: Timestamp): Int =
    withUpdateMetric(Counters.OpsUpdates) {
      val q = for {
        l <- OpsTable if l.seenId === seenid
      } yield (l.obsts, l.seen, l.started, l.completed, l.pstate, l.cofailure, l.pfailure, l.cafailure,
        l.sfailure, l.rfailure, l.afailure, l.parser, l.context, l.system, l.notes)
      // The fifteen values line up by position with the fifteen yielded columns, so adding or
      // moving a column means changing both lists.
      getFutureResult(database.run(q.update((t0, tnow, None, None, Some(ProcessingState.Seen),
        None, None, None, None, None, None, None, None, None, None))))
    }

  def updateC2sState(seenid: Seenid, name: String, state: C2sState): Int =
    withUpdateMetric(Counters.OpsUpdates) {
      val q = for { l <- OpsTable if l.seenId === seenid && l.name === name } yield l.c2state
      getFutureResult(database.run(q.update(state)))
    }

  // Although this updates c2state, it is counted under the request metric, not the update metric.
  def updateNoSessionData(seenid: Seenid, filename: String): Future[Int] =
    withRequestMetric(Counters.OpsRequests) {
      val q = for {
        l <- OpsTable if l.seenId === seenid && l.name === filename
      } yield (l.c2state)
      database.run(q.update(C2sState.NO_SESSION_DATA))
    }

  def updateBundleId(seenid: Seenid, bundleid: Option[Bundleid]): Int =
    withUpdateMetric(Counters.OpsUpdates) {
      val q = for { l <- OpsTable if l.seenId === seenid } yield l.bundle_id
      getFutureResult(database.run(q.update(bundleid)))
    }

  // Incomplete C2S processing is considered as unprocessed.
  def updateInTransitC2sToSeen(mps: String): Int =
    withUpdateMetric(Counters.OpsUpdates) {
      val q = for {
        l <- OpsTable if l.spl === mps && l.c2state === (C2sState.LOADING: C2sState)
      } yield l.c2state
      getFutureResult(database.run(q.update(C2sState.SEEN)))
    }

  // Marks every row of the mps and seenid FAILED, whatever its current c2state.
  def updateAllC2sFailed(mps: String, seenid: Seenid): Future[Int] =
    withUpdateMetric(Counters.OpsUpdates) {
      val q = for {
        l <- OpsTable if l.seenId === seenid && l.spl === mps
      } yield l.c2state
      database.run(q.update(C2sState.FAILED))
    }

  // Returns the names of all rows of the seenid. The seenid-wide error updates use it to append
  // notes one file at a time.
  def getNamesBySeenId(seenid: Seenid) =
    withRequestMetric(Counters.OpsRequests) {
      val q = for { l <- OpsTable if l.seenId === seenid } yield l.name
      getFutureResult(database.run(q.result))
    }

  // Counts rows whose c2state is SEEN or LOADING. The ascription (C2sState.SEEN: C2sState) widens
  // the value to the enum type so that the column mapper applies to ===.
  def getPendingC2sCount(mps: String, seenid: Long): Future[Int] =
    withRequestMetric(Counters.OpsRequests) {
      val q = for {
        l <- OpsTable if l.seenId === seenid && l.spl === mps &&
          (l.c2state === (C2sState.SEEN: C2sState) || l.c2state === (C2sState.LOADING: C2sState))
      } yield l
      database.run(q.length.result)
    }

  // Treats parsing as finished when pstate is Parsed, Failed, Duplicate or Partial, and keeps rows
  // whose C2S load is still SEEN or LOADING. Each tuple is (name, seenId, spl, ec).
  def getParsingDoneC2sPendingFiles(): Seq[(String, Long, String, String)] =
    withRequestMetric(Counters.OpsRequests) {
      val q = for {
        l <- OpsTable if (l.c2state === (C2sState.SEEN: C2sState) || l.c2state === (C2sState.LOADING: C2sState)) &&
          (l.pstate === (ProcessingState.Parsed: ProcessingState) || l.pstate === (ProcessingState.Failed: ProcessingState) || l.pstate === (ProcessingState.Duplicate: ProcessingState) || l.pstate === (ProcessingState.Partial: ProcessingState))
      } yield (l.name, l.seenId, l.spl, l.ec)
      getFutureResult(database.run(q.result))
    }

  // Uses the same finished-parsing states as the query above, paired with C2S end states: SUCCESS,
  // NO_SESSION_DATA or FAILED.
  def getParsingDoneC2sDoneFiles(): Seq[(String, Long, String, String)] =
    withRequestMetric(Counters.OpsRequests) {
      val q = for {
        l <- OpsTable if (l.c2state === (C2sState.SUCCESS: C2sState) || l.c2state === (C2sState.NO_SESSION_DATA: C2sState) || l.c2state === (C2sState.FAILED: C2sState)) &&
          (l.pstate === (ProcessingState.Parsed: ProcessingState) || l.pstate === (ProcessingState.Failed: ProcessingState) || l.pstate === (ProcessingState.Duplicate: ProcessingState) || l.pstate === (ProcessingState.Partial: ProcessingState))
      } yield (l.name, l.seenId, l.spl, l.ec)
      getFutureResult(database.run(q.result))
    }

  def getUnsuccessfulC2sCount(mps: String, seenid: Long): Int =
    withRequestMetric(Counters.OpsRequests) {
      val q = for {
        l <- OpsTable if l.seenId === seenid && l.spl === mps && l.c2state === (C2sState.FAILED: C2sState)
      } yield l
      getFutureResult(database.run(q.length.result))
    }

  // Unlike the queries above, this accepts only Parsed or Partial, so Failed and Duplicate files
  // are left out. Duplicate pairs are removed before they are returned.
  def getAllC2sPendingBundleId(mps: String): Future[Seq[(Option[String], Long)]] =
    withRequestMetric(Counters.OpsRequests) {
      val q = for {
        l <- OpsTable if l.spl === mps && (l.pstate === (ProcessingState.Parsed: ProcessingState) || l.pstate === (ProcessingState.Partial: ProcessingState)) && (l.c2state === (C2sState.SEEN: C2sState) || l.c2state === (C2sState.LOADING: C2sState))
      } yield (l.bundle_id, l.seenId)
      database.run(q.distinct.result)
    }

  def getC2SFileState(seenid: Long, file: String): Option[C2sState.Value] =
    withRequestMetric(Counters.OpsRequests) {
      val q = for { l <- OpsTable if l.seenId === seenid && l.name === file } yield l.c2state
      // Option(y) on a fetched non-null value gives Some(y), so the result is the same as the
      // headOption.
      getFutureResult(database.run(q.result.headOption)) match {
        case None => None
        case Some(y) => Option(y)
      }
    }

  def getBundleIdForSeenid(mps: String, seenid: Long): Option[String] =
    withRequestMetric(Counters.OpsRequests) {
      val q = for {
        l <- OpsTable if l.spl === mps && l.seenId === seenid
      } yield l.bundle_id
      // When no row matches, .head fails the action with NoSuchElementException, which is rethrown
      // here. The returned Option is the nullable bundle_id column itself.
      getFutureResult(database.run(q.take(1).result.head))
    }

  def getCountForSeenId(mps: String, seenid: Seenid) =
    withRequestMetric(Counters.OpsRequests) {
      val q = for {
        l <- OpsTable if l.seenId === seenid && l.spl === mps
      } yield (l)
      getFutureResult(database.run(q.length.result))
    }

  def getForSeenId(seenid: Seenid): Future[Seq[(Option[Long], Option[Long], Option[String], String, Option[String], Option[String])]] =
    withRequestMetric(Counters.OpsRequests) {
      val q = for {
        l <- OpsTable if l.seenId === seenid
      } yield (l.started, l.completed, l.pstate, l.name, l.sfailure, l.cafailure)

    // Turns timestamps into epoch milliseconds and enum values into their names, looked up by id,
    // for each row of the seenid.
    database.run(q.result).map(seq =>
      seq.map(rec =>
        (rec._1.map(_.getTime), rec._2.map(_.getTime), rec._3.map(e => ProcessingState(e.id).toString),
          rec._4, rec._5.map(e => SolrFailure(e.id).toString), rec._6.map(e => CassandraFailure(e.id).toString))))
  }

  def getAllDistinctSeenid(): Future[Seq[(String, Long)]] =
    withRequestMetric(Counters.OpsRequests) {
      val q = for {
        l <- OpsTable
      } yield (l.spl, l.seenId)
      database.run(q.distinct.result)
    }

  def getAllDistinctUnparsedSeenid(): Future[Seq[Long]] =
    withRequestMetric(Counters.OpsRequests) {
      // Gives the distinct seenids that have at least one row in Seen or Parsing.
      val q = for { l <- OpsTable if l.pstate === (ProcessingState.Seen: ProcessingState) || l.pstate === (ProcessingState.Parsing: ProcessingState) } yield l.seenId
      database.run(q.distinct.result)
    }

  def getNameBySeenIdState(mps: String, seenid: Seenid, state: ProcessingState) =
    withRequestMetric(Counters.OpsRequests) {
      val q = for { l <- OpsTable if l.seenId === seenid && l.pstate === state && l.spl === mps } yield l.name
      getFutureResult(database.run(q.result))
    }

  // Despite the name, this returns a count of matching rows, not the rows themselves.
  def getBySeenIdState(mps: String, seenid: Seenid, state: ProcessingState) =
    withRequestMetric(Counters.OpsRequests) {
      val q = for { l <- OpsTable if l.seenId === seenid && l.spl === mps && l.pstate === state } yield l
      getFutureResult(database.run(q.length.result))
    }

  def getNameSeenIdSystemEcObstsState: Seq[(String, Long, Option[String], String, Timestamp, FileType.Value)] =
    withRequestMetric(Counters.OpsRequests) {
      val q = for { l <- OpsTable } yield (l.name, l.seenId, l.system, l.ec, l.obsts, l.file_type)
      getFutureResult(database.run(q.result))
    }

  // Counts the File, Reverse, Binary and Extensibility rows. getParseSize and the bgrep query
  // leave out Binary.
  def getCountBySeenIdFileType(mps: String, seenid: Seenid) =
    withRequestMetric(Counters.OpsRequests) {
      val q = for {
        l <- OpsTable if l.seenId === seenid && l.spl === mps && (l.file_type === (FileType.File: FileType)
          || l.file_type === (FileType.Reverse: FileType) || l.file_type === (FileType.Binary: FileType)
          || l.file_type === (FileType.Extensibility: FileType))
      } yield l
      getFutureResult(database.run(q.length.result))
    }

  def getCustomerBySeenIdName(seenid: Seenid, name: String) =
    withRequestMetric(Counters.OpsRequests) {
      val q = for { l <- OpsTable if l.seenId === seenid && l.name === name } yield l.ec
      getFutureResult(database.run(q.result.head))
    }

  def getSeenParsingCountForSeenId(mps: String, seenid: Seenid) =
    withRequestMetric(Counters.OpsRequests) {
      val q = for {
        l <- OpsTable if l.seenId === seenid && l.spl === mps &&
          (l.pstate === (ProcessingState.Seen: ProcessingState) || l.pstate === (ProcessingState.Parsing: ProcessingState))
      } yield l
      getFutureResult(database.run(q.length.result))
    }

  def getPendingC2sEtlFiles(mps: String, seenid: Seenid): Future[Seq[String]] =
    withRequestMetric(Counters.OpsRequests) {
      val q = for {
        l <- OpsTable if l.seenId === seenid && l.spl === mps && l.c2state === (C2sState.SEEN: C2sState)
      } yield l.name
      database.run(q.result)
    }

  def getNameSeenIdSplBySplStateSeen(mps: String, noOfFiles: Int,
    seenIdPriorityFlag: Boolean, leastSeenId: Long): Seq[(String, Long)] =
    withRequestMetric(Counters.OpsRequests) {
      // Takes the Seen rows of the mps from leastSeenId upward and orders them by priority,
      // ascending.
      val query1 = OpsTable.
        filter(o => o.spl === mps && o.pstate === (ProcessingState.Seen: ProcessingState) && o.seenId >= leastSeenId).
        sortBy(_.priority.asc).
        map(o => (o.name, o.seenId))

      // In Slick a later sortBy becomes the primary key, so with the flag set the rows sort by
      // seenId first, with priority breaking ties.
      val sort1 = if (seenIdPriorityFlag) query1.sortBy(_._2.asc.nullsLast) else query1

      // noOfFiles caps the batch; a value of 5 returns at most five (name, seenId) pairs.
      val query2 = sort1.take(noOfFiles).result
      getFutureResult(database.run(query2))
    }

  def getSeenIdByParsingState(mps: String): Seq[Long] =
    withRequestMetric(Counters.OpsRequests) {
      val q = for { l <- OpsTable if l.spl === mps && l.pstate === (ProcessingState.Parsing: ProcessingState) } yield l.seenId
      getFutureResult(database.run(q.result))
    }

  def checkSeenIdExists(seenid: Seenid, mps: String): Boolean =
    withRequestMetric(Counters.OpsRequests) {
      // Fetches at most one seenId, so the result is true as soon as any row of that seenid and
      // mps exists.
      val q = OpsTable.filter { o => o.seenId === seenid && o.spl === mps }.map(_.seenId).result.headOption
      getFutureResult(database.run(q)) match {
        case None => false
        case Some(e) => true
      }
    }

  /**
   * Get any one mps with state Seen
   * @return An option to Mps name
   */
  def getDistinctMpsBySeenState: Future[Option[String]] =
    withRequestMetric(Counters.OpsRequests) {
      // distinct followed by headOption yields one mps with no ordering imposed, so which one
      // comes back depends on the database.
      val q = OpsTable.filter { _.pstate === (ProcessingState.Seen: ProcessingState) }.map(o => o.spl).distinct.result.headOption
      database.run(q)
    }

  def getStateBySeenIdName(name: String, seenid: Seenid): ProcessingState = withRequestMetric(Counters.OpsRequests) {
    val q = OpsTable.filter { o => o.name === name && o.seenId === seenid }.map(_.pstate).result.headOption
    getFutureResult(database.run(q)) match {
      // A missing row is reported as Failed. A row whose pstate is None makes y.get throw
      // NoSuchElementException.
      case None => ProcessingState.Failed // Ops entry itself is not available
      case Some(y) => y.get
    }
  }

  def getFileForBGrepBySeenIdFileRegex(seenid: Seenid, file_pattern: Regex): Seq[String] =
    withRequestMetric(Counters.OpsRequests) {
      // Plain SQL: #$ splices the table name in as text, while the ${} values are bound
      // parameters. FILE_TYPE is compared with the enum ids as bytes, and Binary files are
      // excluded. NAME is matched with H2's REGEXP against the pattern string.
      val sql = sql"""SELECT NAME
           FROM #${OpsTable.baseTableRow.tableName}
           WHERE seen_id=${seenid}
            AND FILE_TYPE IN (${FileType.File.id.toByte}, ${FileType.Extensibility.id.toByte}, ${FileType.Reverse.id.toByte})
            AND NAME REGEXP ${file_pattern.regex};
        """.as[String]
      val result = database.run(sql)

      val qa = getFutureResult(result)
      logger.debug(s" result of bgrep for file pattern ${file_pattern.regex} on file names is $qa")
      qa
    }

  def getTypeSeenSplTsBySeenIdName(name: String, seenid: Seenid): (FileType.Value, Timestamp, String, Timestamp, Option[String]) =
    withRequestMetric(Counters.OpsRequests) {
      val q = OpsTable.filter { o => o.name === name && o.seenId === seenid }.map(o => (o.file_type, o.seen, o.spl, o.ts, o.mime)).result.headOption
      // .get throws NoSuchElementException when no row matches name and seenid.
      getFutureResult(database.run(q)).get
    }

  def getEcObstsSysidBySeenIdName(seenid: Seenid, name: String): Option[(String, Timestamp, Option[String])] =
    withRequestMetric(Counters.OpsRequests) {
      val q = OpsTable.filter { o => o.name === name && o.seenId === seenid }.map(o => (o.ec, o.obsts, o.system)).result.headOption
      getFutureResult(database.run(q))
    }

  /**
   * Returns total size of the parseable files (File, Extensibility, Reverse) for this seenid.
   */
  def getParseSize(seenid: Seenid): Option[Long] =
    withRequestMetric(Counters.OpsRequests) {
      val q = OpsTable.filter { o => o.seenId === seenid && (o.file_type === (FileType.File: FileType)
        || o.file_type === (FileType.Extensibility: FileType) || o.file_type === (FileType.Reverse: FileType)) }.map(_.size).sum.result
      // SQL SUM over no rows is NULL, so the result is None when the seenid has no parseable
      // files.
      getFutureResult(database.run(q))
    }

  def getPosition(seenid: Seenid, filename: String): Long = withRequestMetric(Counters.OpsRequests) {
    // .head fails the action when no row matches, and getFutureResult rethrows that error.
    val q = OpsTable.filter { o => o.seenId === seenid && o.name === filename }.map(_.linepos).result.head
    getFutureResult(database.run(q))
  }

  def getContextMap(seenid: Seenid, file: String): Option[String] =
    withRequestMetric(Counters.OpsRequests) {
      val q = for { l <- OpsTable if l.seenId === seenid && l.name === file } yield l.context
      // flatten merges "no row" and "null context" into None.
      getFutureResult(database.run(q.result.headOption)).flatten
    }

  def deleteSizeZero(ftype: FileType): Future[Int] =
    withDeleteMetric(Counters.OpsDeletes) {
      // Deletes only rows of the given type whose size is exactly zero.
      val q = OpsTable.filter(o => o.size === 0L && o.file_type === ftype).delete
      database.run(q)
    }

  def deleteByNameSeenId(name: String, seenid: Seenid): Future[Int] =
    withDeleteMetric(Counters.OpsDeletes) {
      val q = OpsTable.filter { o => o.name === name && o.seenId === seenid }.delete
      database.run(q)
    }

  def deleteBySeenId(seenid: Seenid): Future[Int] =
    withDeleteMetric(Counters.OpsDeletes) {
      val q = OpsTable.filter { _.seenId === seenid }.delete
      database.run(q)
    }

  def deleteByMps(mps: String): Future[Int] =
    withDeleteMetric(Counters.OpsDeletes) {
      val q = OpsTable.filter { _.spl === mps }.delete
      database.run(q)
    }

  def deleteAll(): Future[Int] =
    withDeleteMetric(Counters.OpsDeletes) {
      // Removes every row but leaves the table and its schema in place.
      database.run(OpsTable.delete)
    }
}
