/*
 * Returns the client's sticker list, and exceptions propagate to the caller.
 */
package com.ixrera.ktalk

class StickerListLoader(
    private val viewModel: KakaoViewModel
) {
    suspend fun run(): List<KakaoSticker> {
        return viewModel.client.stickers()
    }
}
