package com.solvador.scalar.model

object Metrics extends Logger {
  /**
   * Created on first use, so loading the object builds no logger.
   */
  private lazy val logger = Logging(this)

  // Maintains a map of start times of specific operations that are keyed by their unique IDs.
  private var localTimer = Map[String, (Long, Long)]()
}
