/*
 * Tests the ops-tracking DAOs: OpsDao rows for each file of a bundle seen id, and the split-file,
 * compressed-archive and omitted-file tables. Each test uses its own seen id and filters shared
 * queries by it, because every test writes to the same H2 tables. Most update calls return the row
 * count synchronously, while inserts and deletes return futures.
 */
package com.solvador.scalar.model

import java.sql.Timestamp

import com.solvador.scalar.h2.h2utils.{ Ops, SplitFile }
import com.solvador.scalar.h2.h2utils.OpsConfigurations._
import com.solvador.scalar.model.types._
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import shapeless.tag
import slick.jdbc.H2Profile.api._

class OpsTrackingTest {
  import Fixture.await
  Fixture.ready()

  private val ts = new Timestamp(1000L)
  private def seen(id: Long): Seenid = tag[SeenidT][Long](id)
  /**
   * Every row shares MPS m/p/s, customer cust, size 10 and state Seen, so counts and sums below
   * follow from the rows inserted.
   */
  private def ops(name: String, seenId: Long, ftype: FileType = FileType.File, priority: Int = 1) =
    Ops(name, seenId, "m/p/s", "cust", None, ts, ts, ts, 10L, None, ftype, priority, Some(ProcessingState.Seen), None, None,
      0L, None, None, None, None, None, C2sState.SEEN, None, None, None, None, None, None, None, None)

  @Test def tracksTheFilesOfABundle(): Unit = {
    val id = seen(100)
    // insertALL returns the inserted row count wrapped in Some.
    assertEquals(Some(2), await(OpsDao.insertALL(Vector(ops("a.log", id), ops("b.log", id)))))
    assertEquals(2, OpsDao.updateStateBySeenId(id)(ProcessingState.Parsing))
    assertEquals(Seq("a.log", "b.log"), OpsDao.getNameBySeenIdState("m/p/s", id, ProcessingState.Parsing).sorted)
    assertEquals(1, OpsDao.updateStateCompletedByNameSeenId("a.log", id)(ProcessingState.Parsed, Some(new Timestamp(5000L))))
    assertEquals(1, OpsDao.updateStateByNameSeenId("b.log", id)(ProcessingState.Parsed))
    assertEquals(1, OpsDao.updateFilePosition(id, "a.log", 42L))
    assertEquals(42L, OpsDao.getPosition(id, "a.log"))
    assertEquals(1, OpsDao.updateC2sState(id, "a.log", C2sState.SUCCESS))
    // Only a.log was marked C2S SUCCESS, leaving one pending file.
    assertEquals(1, await(OpsDao.getPendingC2sCount("m/p/s", id)))
    // Other seen ids may be present in the shared table, so only id 100 is kept.
    assertEquals(Seq(("b.log", 100L, "m/p/s", "cust")), OpsDao.getParsingDoneC2sPendingFiles().filter(_._2 == 100L))
    assertEquals(Seq(("a.log", 100L, "m/p/s", "cust")), OpsDao.getParsingDoneC2sDoneFiles().filter(_._2 == 100L))
    assertEquals(1, OpsDao.updateCassandraError("b.log", id, CassandraFailure.Failed))
    // The sorted tuples hold the completion time in millis, the state name, the file name and the
    // Cassandra error; only a.log has a completion time and only b.log an error.
    assertEquals(Seq((None, Some(5000L), Some("Parsed"), "a.log", None, None), (None, None, Some("Parsed"), "b.log", None, Some("Failed"))),
      await(OpsDao.getForSeenId(id)).sortBy(_._4))
    assertEquals(2, await(OpsDao.deleteBySeenId(id)))
    assertEquals(0, OpsDao.getCountForSeenId("m/p/s", id))
  }

  @Test def appendErrorKeepsNotesBounded(): Unit = {
    val id = seen(101)
    await(OpsDao.insertALL(Vector(ops("a.log", id), ops("b.log", id))))
    // Reads NOTES directly with SQL, since this test checks the stored text exactly.
    val notes = (name: String) => await(OpsDao.database.run(sql"SELECT NOTES FROM OPS WHERE NAME = $name AND SEEN_ID = ${101L}".as[String].head))
    OpsDao.appendError("b.log", id)("first")
    assertEquals(1, OpsDao.appendError("b.log", id)("second"))
    // Appended errors are joined with a newline.
    assertEquals("first\nsecond", notes("b.log"))
    OpsDao.appendError("a.log", id)("x" * 3990)
    OpsDao.appendError("a.log", id)("e" * 200)
    // 3990 chars, a newline and 200 chars make 4191, cut to the first 4096.
    assertEquals(("x" * 3990 + "\n" + "e" * 200).take(4096), notes("a.log"))
    OpsDao.appendError("a.log", id)("ignored")
    // Once notes are full, further appends leave the length at 4096.
    assertEquals(4096, notes("a.log").length)
    assertEquals(2, OpsDao.updateCassandraError(id, CassandraFailure.Failed, "cassandra"))
    assertEquals(2, OpsDao.updateRulesError(id, RulesFailure.Failed, "rules"))
    // Seen-wide errors append their message to each file, so b.log gains "cassandra" then "rules".
    assertEquals("first\nsecond\ncassandra\nrules", notes("b.log"))
    // overwriting, and the Kafka failure moving every file to Partial
    OpsDao.updateErrorBySeenId(id, "y" * 5000)
    // updateErrorBySeenId replaces the notes, and the 5000 chars are cut to 4096.
    assertEquals("y" * 4096, notes("b.log"))
    assertEquals(2, OpsDao.updateKafkaError(id, KafkaFailure.Failed))
    // A Kafka failure for the seen id moves each file to Partial.
    assertEquals(ProcessingState.Partial, OpsDao.getStateBySeenIdName("b.log", id))
    await(OpsDao.deleteBySeenId(id))
  }

  @Test def lookupsByStateTypeAndName(): Unit = {
    val id = seen(102)
    await(OpsDao.insertALL(Vector(ops("dir/a.log", id, priority = 3), ops("dir/b.log", id, FileType.Binary),
      ops("dir/c.txt", id, FileType.Reverse, 2), ops("other/d.log", id, FileType.Extensibility, 4))))
    // The regex is matched against the full stored name.
    assertEquals(Seq("dir/a.log"), OpsDao.getFileForBGrepBySeenIdFileRegex(id, "^dir/.*\\.log$".r))
    // Even "." does not return dir/b.log, the Binary row.
    assertEquals(Seq("dir/a.log", "dir/c.txt", "other/d.log"), OpsDao.getFileForBGrepBySeenIdFileRegex(id, ".".r).sorted)
    // 30 is three rows of size 10.
    assertEquals(Some(30L), OpsDao.getParseSize(id))
    assertEquals(4, OpsDao.getCountBySeenIdFileType("m/p/s", id))
    // A name with no row reads as Failed, not as missing.
    assertEquals(ProcessingState.Failed, OpsDao.getStateBySeenIdName("missing.log", id))
    assertEquals(None, OpsDao.getC2SFileState(102L, "missing.log"))
    assertTrue(OpsDao.checkSeenIdExists(id, "m/p/s"))
    assertFalse(OpsDao.checkSeenIdExists(id, "x/y/z"))
    assertEquals(1, OpsDao.updateStateByNameSeenId("dir/a.log", id)(ProcessingState.Parsing))
    // Only the one Parsing row goes back to Seen.
    assertEquals(1, OpsDao.updateParsingToSeen(id))
    assertEquals(4, OpsDao.getSeenParsingCountForSeenId("m/p/s", id))
    // With 2 and true, b.log (priority 1) and c.txt (priority 2) are returned, but not a.log (3)
    // or d.log (4).
    assertEquals(Seq("dir/b.log", "dir/c.txt"), OpsDao.getNameSeenIdSplBySplStateSeen("m/p/s", 2, true, 102L).map(_._1))
    assertEquals(1, await(OpsDao.deleteByNameSeenId("dir/a.log", id)))
    // Three rows remain after dir/a.log was deleted.
    assertEquals(3, await(OpsDao.deleteByMps("m/p/s")))
  }

  @Test def tracksThepartsOfASplitFile(): Unit = {
    val id = seen(103)
    SplitFileDao.insertALL(Array(SplitFile("big.1", 103L, "big", 0L, None, None), SplitFile("big.2", 103L, "big", 500L, None, None)))
    // A part returns true, its original name and its offset; a plain file returns false, its own
    // name and 0.
    assertEquals((true, "big", 500L), SplitFileDao.checkIfSplitFile(id, "big.2"))
    assertEquals((false, "other", 0L), SplitFileDao.checkIfSplitFile(id, "other"))
    assertEquals(1, SplitFileDao.updateStartedByNameSeenId("big.1", id, Some(ts)))
    assertEquals(1, SplitFileDao.updateStateCompletedByNameSeenId("big.1", id, Some(ts)))
    // Sorting by the empty start time puts the started part first.
    assertEquals(Seq(("big.1", Some(ts), Some(ts)), ("big.2", None, None)), SplitFileDao.getAllPartsForOriginalFile(id, "big").sortBy(_._2.isEmpty))
  }

  @Test def tracksCompressedArchives(): Unit = {
    val id = seen(104)
    val old = new DateTime().minusMonths(2)
    await(CompressedFilesDao.insertALL(Vector(
      ("logs.tar.gz", 104L, "m/p/s", "cust", 10L, Some(0), Some(new Timestamp(2000L)), Some(new Timestamp(3000L)), new DateTime(), 77L),
      ("more.zip", 104L, "m/p/s", "cust", 20L, None, Some(new Timestamp(1000L)), None, old, 88L))))
    // The last tuple field is returned for the archive whose name matches the pattern; no match
    // gives None.
    assertEquals(Some(77L), CompressedFilesDao.getLastModifiedForPattern(id, ".*\\.tar\\.gz"))
    assertEquals(None, CompressedFilesDao.getLastModifiedForPattern(id, ".*\\.rar"))
    // Minimum start and maximum end are taken across both archives: 1000 from more.zip and 3000
    // from logs.tar.gz.
    assertEquals(Some(1000L), CompressedFilesDao.getMinUncompressStartTime(id))
    assertEquals(Some(3000L), CompressedFilesDao.getMaxUncompressEndTime(id))
    // more.zip, with None where logs.tar.gz has Some(0), is the one listed as failed.
    assertEquals(Seq(("more.zip", 104L, "m/p/s", "cust")), CompressedFilesDao.getNameSeenIdSplEcByCompressionFails.filter(_._2 == 104L))
    // The archive dated two months back is deleted, leaving logs.tar.gz.
    assertEquals(1, await(CompressedFilesDao.deleteMonthOld()))
    assertEquals(Seq("logs.tar.gz"), CompressedFilesDao.getNamesBySeenId(id))
    assertEquals(1, await(CompressedFilesDao.deleteBySeenId(id)))
  }

  @Test def tracksOmittedFiles(): Unit = {
    val id = seen(105)
    // insertALL here returns one count per inserted row.
    assertEquals(Vector(1, 1), await(OmittedFilesDao.insertALL(Vector(("a.bin", 105L, "m/p/s", "cust", new DateTime(), Some("binary")),
      ("b.old", 105L, "m/p/s", "cust", new DateTime().minusMonths(2), None)))))
    assertEquals(Seq("a.bin", "b.old"), OmittedFilesDao.getFilesForSeenId(id).sorted)
    assertEquals(1, await(OmittedFilesDao.deleteMonthOld()))
    // The sixth field holds the omission reason of the row that remains.
    assertEquals(Some("binary"), OmittedFilesDao.getAllBySeenId(id).head._6)
    assertEquals(1, await(OmittedFilesDao.deleteBySeenId(id)))
  }
}
