/*
 * InitException subtype for a missing bundle DB property; InitException builds the message.
 */
package com.solvador.scalar.model

class BundleDBUrlNotFoundException(vmParm: String) extends InitException(vmParm)
