/*
 * Text to send to a room, with optional nullable reply fields and creation time defaulting to now.
 */
package com.ixrera.ktalk

data class PendingSend(
    val roomId: String,
    val text: String,
    val intentId: String,
    val replyMessageId: String? = null,
    val replySenderId: String? = null,
    val replyType: Int? = null,
    val createdAt: Long = System.currentTimeMillis(),
)
