/*
 * Loads the cached messages stored for a room, keyed by its id.
 */
package com.ixrera.ktalk

internal suspend fun KakaoViewModel.readRoomMessages(room: ChatRoom): List<ChatMessage> {
    return messageCache.readMessages(room.id)
}
