/*
 * Loads a participant's avatar as a Compose ImageBitmap, yielding null when no image is available.
 */
package com.ixrera.ktalk

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

// Any failure while fetching or decoding yields no image
fun participantAvatarImage(model: KakaoViewModel, peerId: String): ImageBitmap? =
    runCatching {
        model.refreshParticipantProfileImage(peerId)?.let(::decodeImage)?.asImageBitmap()
    }.getOrNull()
