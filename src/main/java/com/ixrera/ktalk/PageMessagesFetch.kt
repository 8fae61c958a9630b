/*
 * Fetches one room's message page through the model's client at the model's cursor.
 */
package com.ixrera.ktalk

class PageMessagesFetch(
    private val model: KakaoViewModel,
    private val room: ChatRoom
) {
    suspend operator fun invoke(): MessagePage = model.client.messages(room.id, model.cursor)
}
