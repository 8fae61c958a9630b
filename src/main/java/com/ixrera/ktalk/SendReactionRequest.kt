/*
 * Sends the chosen reaction's code for one message in a room through the model's client, tagged
 * with intentId, and returns a ReactionSendResult.
 */
package com.ixrera.ktalk

class SendReactionRequest(
    private val model: KakaoViewModel,
    private val room: ChatRoom,
    private val message: ChatMessage,
    private val choice: ReactionChoice,
    private val intentId: String
) {
    suspend operator fun invoke(): ReactionSendResult =
        model.client.sendReaction(room.id, message.id, choice.code, intentId)
}
