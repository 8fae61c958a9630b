/*
 * Immutable sticker record in which live defaults to false and path to empty.
 */
package com.ixrera.ktalk

data class KakaoSticker(
    val id: String,
    val previewSha: String,
    val label: String,
    val mediaType: String,
    val live: Boolean = false,
    val path: String = "",
)
