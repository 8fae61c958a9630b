/*
 * Single search hit: room, message, sender, snippet and creation time, all strings.
 */
package com.ixrera.ktalk

data class MessageSearchResult(
    val roomId: String,
    val roomName: String,
    val messageId: String,
    val senderName: String,
    val snippet: String,
    val createdAt: String,
)
