/*
 * Writes the view model's current messages into the cache under the room's id.
 */
package com.ixrera.ktalk

internal suspend fun KakaoViewModel.saveMessageCache(room: ChatRoom) {
    messageCache.saveMessages(room.id, messages)
}
