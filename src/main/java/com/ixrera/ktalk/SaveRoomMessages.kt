/*
 * Stores the view model's current messages in the cache under the given room's id.
 */
package com.ixrera.ktalk

internal suspend fun KakaoViewModel.saveRoomMessages(room: ChatRoom) {
    messageCache.saveMessages(room.id, messages)
}
