/*
 * Asks the model's client for the queue send status of a reaction send, using its receiptId.
 */
package com.ixrera.ktalk

class SendReactionReceiptStatus(
    private val model: KakaoViewModel,
    private val result: ReactionSendResult
) {
    suspend operator fun invoke(): QueueSendStatus = model.client.sendStatus(result.receiptId)
}
