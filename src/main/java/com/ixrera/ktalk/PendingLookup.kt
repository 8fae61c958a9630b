/*
 * Immutable record of a pending lookup's ids and kind, time-stamped at construction by default.
 */
package com.ixrera.ktalk

data class PendingLookup(
    val intentId: String,
    val receiptId: String,
    val roomId: String,
    val localId: String,
    val kind: String,
    val createdAt: Long = System.currentTimeMillis(),
    val guardKey: String = "",
)
