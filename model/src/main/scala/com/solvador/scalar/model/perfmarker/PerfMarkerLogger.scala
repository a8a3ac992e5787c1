/*
 * Actor that takes PerfMarker messages, runs each through Compute, then logs its per-stage timings
 * when the second-to-last route stage starts with "NS_", any stage starts with "Tbl_", and case
 * matches were recorded. Any exception while processing is caught and logged with the marker's
 * fields.
 */
package com.solvador.scalar.model.perfmarker

import akka.actor.Actor
import com.solvador.scalar.model.Logger

class PerfMarkerLogger extends Logger with Actor with PerfmarkerCompute {
  final val logger: LcpLogger = Logging(this)

  def PerMarkerLogger(pf: PerfMarker): Unit = {
    val table_match = (pf.route exists (_ startsWith "Tbl_"))
    // Throws for routes shorter than two stages, and the catch in receive logs it.
    val namespace_stage = pf.route.reverse(1)
    // Stage entries last-first without the final one, so [a,b,c,d] gives [c,b,a] and index 0 lines
    // up with namespace_stage.
    val reverse_pt = pf.stageEntry.reverse.drop(1)
    val filename = pf.fname.split("/").reverse.head

    // Log only if Namespace is present as second last stage, the route has a table stage and there is some case match
    if (namespace_stage.startsWith("NS_") && pf.stageEntry.length > 3 && table_match) {
      // None logs an error, while Some(0) logs nothing.
      val ns_pt = reverse_pt.apply(0).case_match_count
      ns_pt match {
        case Some(x) => {
          if (x > 0) {
            val filter_perf = reverse_pt map (route => (route.stage, "\t" + route.time_took))
            logger.info(s"spl=${pf.spl}, route = ${pf.route}, pos=${pf.pos}, seenId=${pf.seenId}, fname = ${filename}  \n ${filter_perf.mkString("\r\n")}")
          }
        }
        case None => logger.error(pf.spl, s"No Namespace stage in this route ${pf.route}", false)
      }
    }
  }

  def receive: PartialFunction[Any, Unit] = {
    case pf: PerfMarker => try {
      val final_pf = Compute("PerfMarkerLogger", pf)
      PerMarkerLogger(final_pf)
    } catch {
      case t: Exception => logger.error(t, pf.spl, s"Exception in PerfMarker logger  message processing = ${t.getMessage}, spl = ${pf.spl}, route = ${pf.route}, fname = ${pf.fname}, pos = ${pf.pos}, route = ${pf.route}, seenid = ${pf.seenId}", true)
    }
  }
}
