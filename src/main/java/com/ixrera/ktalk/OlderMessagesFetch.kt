/*
 * Fetches one room's message page through the model's client, passing null and the model's
 * olderCursor.
 */
package com.ixrera.ktalk

class OlderMessagesFetch(
    private val model: KakaoViewModel,
    private val room: ChatRoom
) {
    suspend operator fun invoke(): MessagePage =
        model.client.messages(room.id, null, model.olderCursor)
}
