/*
 * Describes a reply's target message: its id, sender id, type, sender and text.
 */
package com.ixrera.ktalk

data class ReplyTarget(
    val messageId: String,
    val senderId: String,
    val type: Int,
    val sender: String,
    val text: String,
)
