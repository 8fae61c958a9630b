/*
 * Writes the model's current messages list into its messageCache under the given room's id.
 */
package com.ixrera.ktalk

class SendStickerCacheSave(
    private val model: KakaoViewModel,
    private val room: ChatRoom
) {
    suspend operator fun invoke() {
        model.messageCache.saveMessages(room.id, model.messages)
    }
}
