/*
 * Fetches an attachment's image bytes and decodes them to an ImageBitmap, returning null when
 * there are no bytes, decoding yields nothing, or anything throws.
 */
package com.ixrera.ktalk

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal suspend fun loadInlineMessageImage(
    model: KakaoViewModel,
    message: ChatMessage,
    attachmentPosition: Int,
): ImageBitmap? {
    return runCatching {
        val bytes = model.messageImage(message, attachmentPosition) ?: return@runCatching null
        decodeImage(bytes)?.asImageBitmap()
    }.getOrNull()
}
