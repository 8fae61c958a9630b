/*
 * Sends a sticker by its id to a room through the model's client, tagged with intentId, and
 * returns a pair of strings.
 */
package com.ixrera.ktalk

class SendStickerRequest(
    private val model: KakaoViewModel,
    private val room: ChatRoom,
    private val sticker: KakaoSticker,
    private val intentId: String
) {
    suspend operator fun invoke(): Pair<String, String> =
        model.client.sendSticker(room.id, sticker.id, intentId)
}
