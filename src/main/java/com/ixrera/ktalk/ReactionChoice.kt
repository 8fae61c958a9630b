/*
 * Pairs a reaction code with a label string as one immutable value.
 */
package com.ixrera.ktalk

data class ReactionChoice(
    val code: String,
    val label: String,
)
