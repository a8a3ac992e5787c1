/*
 * Carries a processing marker through a chain of actors: each stage calls Compute, which returns a
 * new marker with the actor prepended to the route and a fresh timestamp prepended to stageEntry,
 * so both lists read newest first.
 */
package com.solvador.scalar.model.perfmarker

import com.solvador.scalar.model.Logger
import com.solvador.scalar.model.types.CMPS
import com.solvador.scalar.model.types.Seenid
import com.solvador.scalar.model.types.Splinstance

case class PerfMarker(spl: Splinstance, route: List[String], fname: String, pos: Long, stageEntry: List[ProcessTimeStamp],
                      seenId: Seenid, cmps: CMPS)

case class ProcessTimeStamp(stage: String, timeStamp: Long, time_took: Long
                            , case_match_count: Option[Long] = None)

trait PerfmarkerCompute extends Logger {
  // Prepends this actor to the route and records the time elapsed since the previous stage
  def Compute(actor_name: String, perf_marker: PerfMarker, line_count: Option[Long] = None): PerfMarker = {
    val current_ts = System.currentTimeMillis()
    // Needs a non-empty stageEntry, else head throws; for example, a head stamp of 1000 read at
    // 1250 gives a time_took of 250.
    val previous_ts = perf_marker.stageEntry.head.timeStamp
    val time_took = current_ts - previous_ts
    // Both branches yield the same marker, since a missing count falls back to the default None.
    line_count match {
      case Some(_) =>
        PerfMarker(perf_marker.spl, actor_name :: perf_marker.route
          , perf_marker.fname, perf_marker.pos, ProcessTimeStamp(actor_name, current_ts, time_took, line_count)
            :: perf_marker.stageEntry, perf_marker.seenId, perf_marker.cmps)
      case None =>
        PerfMarker(perf_marker.spl, actor_name :: perf_marker.route
          , perf_marker.fname, perf_marker.pos, ProcessTimeStamp(actor_name, current_ts, time_took)
            :: perf_marker.stageEntry, perf_marker.seenId, perf_marker.cmps)
    }
  }
}
