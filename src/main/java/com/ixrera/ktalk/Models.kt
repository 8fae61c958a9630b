/*
 * Fixed, ordered list of nine reaction choices, each pairing an id string with a Korean display
 * label.
 */
package com.ixrera.ktalk

/**
 * listOf gives a read-only list, so this order is the iteration order.
 */
val ReactionChoices = listOf(
    ReactionChoice("1200509_001", "웃음"),
    ReactionChoice("1200509_002", "놀라움"),
    ReactionChoice("1200509_003", "슬픔"),
    ReactionChoice("1200509_021", "엄지척"),
    ReactionChoice("1200509_023", "알겠어요"),
    ReactionChoice("1200509_024", "박수"),
    ReactionChoice("1200509_025", "기도"),
    ReactionChoice("1200509_029", "사랑"),
    ReactionChoice("1200509_037", "체크"),
)
