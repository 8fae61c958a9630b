/*
 * Asks the client for the queued send status belonging to a receipt string.
 */
package com.ixrera.ktalk

internal suspend fun KakaoViewModel.receiptStatus(receipt: String): QueueSendStatus = client.sendStatus(receipt)
