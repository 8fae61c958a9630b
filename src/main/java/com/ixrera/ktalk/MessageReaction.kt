/*
 * Immutable value pairing a reaction label with a count and an isMine flag.
 */
package com.ixrera.ktalk

data class MessageReaction(
    val label: String,
    val count: Int,
    val isMine: Boolean,
)
