/*
 * Value holding an overall ready flag, individual check flags, an optional error, and version
 * fields defaulting to empty and null.
 */
package com.ixrera.ktalk

data class StickerReadiness(
    val ready: Boolean,
    val identityVerified: Boolean,
    val runtimeContextAvailable: Boolean,
    val profileUserVerified: Boolean,
    val targetRoomAvailable: Boolean,
    val itemLoaded: Boolean,
    val roomViewModelBound: Boolean,
    val error: String?,
    val kakaoVersion: String = "",
    val kakaoVersionSupported: Boolean? = null,
)
