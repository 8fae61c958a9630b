/*
 * Persists the view model's current message list in the cache under the room's id.
 */
package com.ixrera.ktalk

private suspend fun KakaoViewModel.saveRoomMessages(room: ChatRoom) {
    messageCache.saveMessages(room.id, messages)
}
