/*
 * Asks the model's client for the queue send status of one receipt string.
 */
package com.ixrera.ktalk

class SendStickerReceiptStatus(
    private val model: KakaoViewModel,
    private val receipt: String
) {
    suspend operator fun invoke(): QueueSendStatus = model.client.sendStatus(receipt)
}
