/*
 * Holds one batch of fetched chat messages with paging cursors and a more-available flag.
 */
package com.ixrera.ktalk

data class MessagePage(
    val items: List<ChatMessage>,
    val latestCursor: String?,
    val nextCursor: String?,
    val hasMore: Boolean,
)
