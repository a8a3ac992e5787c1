/*
 * Tests the run and heartbeat rows kept for the LCP and C2S processes in the monitoring database.
 */
package com.solvador.scalar.model

import com.solvador.scalar.h2.h2utils.LcpStartStop
import org.junit.Assert._
import org.junit.Test
import slick.jdbc.H2Profile.api._

class MonitoringTest {
  import Fixture.await
  Fixture.ready()

  @Test def recordsRunsAndHeartbeats(): Unit = {
    val lcpRun = await(LcpStartStopDao.insert())
    val c2sRun = await(C2sStartStopDao.insert())
    // Run ids come from one sequence, so the next LCP run is one higher.
    assertEquals(lcpRun + 1, await(LcpStartStopDao.insert()))
    val row = await(LcpStartStopDao.database.run(TableQuery[LcpStartStop].filter(_.runid === lcpRun).result.head))
    assertEquals("127.0.0.1", row.node_id)
    // The pause lets the heartbeat timestamp come out later than start_ts.
    Thread.sleep(5)
    assertEquals(1, await(LcpStartStopDao.updateHeartbeat(lcpRun)))
    assertEquals(1, await(C2sStartStopDao.updateHeartbeat(c2sRun)))
    // An unknown run id updates no row and returns 0.
    assertEquals(0, await(LcpStartStopDao.updateHeartbeat(-1L)))
    val beat = await(LcpStartStopDao.database.run(TableQuery[LcpStartStop].filter(_.runid === lcpRun).result.head))
    assertTrue(beat.heartbeat_ts.after(beat.start_ts))
  }
}
