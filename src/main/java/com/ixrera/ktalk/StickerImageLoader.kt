/*
 * Fetches a sticker's image bytes, capturing any thrown exception in the Result.
 */
package com.ixrera.ktalk

class StickerImageLoader(
    private val viewModel: KakaoViewModel,
    private val sticker: KakaoSticker
) {
    suspend fun run(): Result<ByteArray> {
        return runCatching { viewModel.stickerImage(sticker) }
    }
}
