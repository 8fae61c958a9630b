/*
 * Fetches the chat room list straight from the client, with no caching.
 */
package com.ixrera.ktalk

internal suspend fun KakaoViewModel.fetchRooms(): List<ChatRoom> = client.rooms()
