/*
 * Fetches a room's message page from the client using the room id.
 */
package com.ixrera.ktalk

private suspend fun KakaoViewModel.fetchRoomMessages(room: ChatRoom): MessagePage {
    return client.messages(room.id)
}
