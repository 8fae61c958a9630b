/*
 * Holds a picked media item's name, MIME type and bytes, which may be null.
 */
package com.ixrera.ktalk

data class PickedMedia(
    val name: String,
    val mime: String,
    val bytes: ByteArray?,
)
