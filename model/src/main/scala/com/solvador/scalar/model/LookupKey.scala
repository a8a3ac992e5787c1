/*
 * Holds a string key paired with an integer position, nothing more.
 */
package com.solvador.scalar.model

case class LookupKey(key: String, pos: Int)
