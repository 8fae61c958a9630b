/*
 * Sends text into a room with no reply target, tagged by the caller's intent id.
 */
package com.ixrera.ktalk

suspend fun KakaoViewModel.forwardSend(room: ChatRoom, text: String, intentId: String): Pair<String?, String> {
        return client.send(room.id, text, null, intentId)
    }
