/*
 * Fetches one page of the room's messages from the client, passing the before cursor.
 */
package com.ixrera.ktalk

internal class OlderMessagePageFetcher(
    private val model: KakaoViewModel,
    private val room: ChatRoom,
    private val before: String,
) {
    suspend operator fun invoke(): MessagePage {
        return model.client.messages(room.id, before = before)
    }
}
