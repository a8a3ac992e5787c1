/*
 * Defines the Run and Test modes, and holds a shared, changeable current mode that starts as Run.
 */
package com.solvador.scalar.model

object Init extends Enumeration {
  type Init = Value
  val Run, Test = Value
  /**
   * Any caller can reassign this; every reader then sees the new mode.
   */
  var inittype = Run
}
