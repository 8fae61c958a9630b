/*
 * Caches the model's whole current message list under the room's id.
 */
package com.ixrera.ktalk

internal class OlderMessagesCacheSaver(
    private val model: KakaoViewModel,
    private val room: ChatRoom,
) {
    suspend operator fun invoke() {
        model.messageCache.saveMessages(room.id, model.messages)
    }
}
