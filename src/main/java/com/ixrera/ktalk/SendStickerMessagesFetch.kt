/*
 * Fetches a room's message page through the model's client, passing only the room id.
 */
package com.ixrera.ktalk

class SendStickerMessagesFetch(
    private val model: KakaoViewModel,
    private val room: ChatRoom
) {
    suspend operator fun invoke(): MessagePage = model.client.messages(room.id)
}
