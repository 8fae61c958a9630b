/*
 * Sends one media item (kind, name, base64 data) to a room through the model's client, tagged with
 * intentId, and returns the client's pair of strings.
 */
package com.ixrera.ktalk

class SendMediaRequest(
    private val model: KakaoViewModel,
    private val room: ChatRoom,
    private val kind: String,
    private val name: String,
    private val base64: String,
    private val intentId: String
) {
    suspend operator fun invoke(): Pair<String, String> =
        model.client.sendMedia(room.id, kind, name, base64, intentId)
}
