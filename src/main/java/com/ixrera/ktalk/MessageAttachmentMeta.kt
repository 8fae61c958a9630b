/*
 * Holds an attachment's name, MIME type, byte size and count, all defaulted.
 */
package com.ixrera.ktalk

data class MessageAttachmentMeta(
    val name: String = "",
    val mime: String = "",
    val bytes: Long = 0,
    val count: Int = 0,
)
