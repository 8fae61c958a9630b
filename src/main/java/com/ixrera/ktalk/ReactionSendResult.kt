/*
 * Holds a reaction send's receipt id, status, held flag and optional error.
 */
package com.ixrera.ktalk

data class ReactionSendResult(
    val receiptId: String,
    val status: String,
    val held: Boolean,
    val error: String?,
)
