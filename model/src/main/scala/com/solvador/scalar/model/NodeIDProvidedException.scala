/*
 * InitException subtype that both node-id lookups use, for lcp.node.id and for c2s.node.id.
 */
package com.solvador.scalar.model

class NodeIDProvidedException(vmParm: String) extends InitException(vmParm)
