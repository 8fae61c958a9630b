/*
 * Fetches stickers from the client, passing force through unchanged.
 */
package com.ixrera.ktalk

internal suspend fun KakaoViewModel.fetchStickers(force: Boolean): List<KakaoSticker> =
    client.stickers(force)
