/*
 * Immutable result pairing a message id with a status string and optional error.
 */
package com.ixrera.ktalk

data class QueueSendStatus(
    val status: String,
    val error: String?,
    val messageId: String,
)
