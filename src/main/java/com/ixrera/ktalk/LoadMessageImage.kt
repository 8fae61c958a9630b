/*
 * Returns the image bytes at the given index of a message by delegating to messageImage.
 */
package com.ixrera.ktalk

internal suspend fun KakaoViewModel.loadMessageImage(message: ChatMessage, index: Int): ByteArray? = messageImage(message, index)
