/*
 * Same fields as LookupKey, held as Slick Rep values for query expressions.
 */
package com.solvador.scalar.model

import slick.jdbc.H2Profile.api._

case class LookupKeyR(key: Rep[String], pos: Rep[Int])
