/*
 * Reply value whose fields all default to empty strings, allowing MessageReply().
 */
package com.ixrera.ktalk

data class MessageReply(
    val id: String = "",
    val sender: String = "",
    val text: String = "",
)
