/*
 * Passes the room's id, text, reply target and intent id to the client, returning its pair of
 * strings.
 */
package com.ixrera.ktalk

internal suspend fun KakaoViewModel.sendTextMessage(room: ChatRoom, text: String, target: ReplyTarget?, intentId: String): Pair<String, String> = client.send(
    room.id,
    text,
    target,
    intentId
)
