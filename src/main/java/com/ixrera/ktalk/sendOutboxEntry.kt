/*
 * Sends an outbox entry's text with its intent id and optional reply, returning the client's pair.
 */
package com.ixrera.ktalk

suspend fun KakaoViewModel.sendOutboxEntry(entry: PendingSend, reply: ReplyTarget?): Pair<String?, String> {
        return client.send(entry.roomId, entry.text, reply, entry.intentId)
    }
