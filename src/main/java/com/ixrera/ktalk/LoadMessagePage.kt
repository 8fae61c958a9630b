/*
 * Fetches one page of messages for the room's id through the client.
 */
package com.ixrera.ktalk

internal suspend fun KakaoViewModel.loadMessagePage(room: ChatRoom): MessagePage = client.messages(room.id)
