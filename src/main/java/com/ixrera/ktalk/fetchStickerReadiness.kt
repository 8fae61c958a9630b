/*
 * Returns sticker readiness for a room, looked up by its id through the client.
 */
package com.ixrera.ktalk

suspend fun KakaoViewModel.fetchStickerReadiness(room: ChatRoom): StickerReadiness {
    return client.stickerReadiness(room.id)
}
