/*
 * Refreshes the room list from the server, caches it, and then triggers prefetching, outbox
 * flushing, send rechecks and notifications; on failure it marks the server offline and keeps any
 * rooms already shown.
 */
package com.ixrera.ktalk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun KakaoViewModel.refreshRooms(silent: Boolean) {
    try {
        // Cached rooms are read only on a non-silent load when nothing is shown yet, so a silent
        // refresh skips the disk read.
        if (!silent && roomState !is RoomState.Ready) {
            val cached = withContext(Dispatchers.IO) { messageCache.readRooms() }
            if (cached.isNotEmpty()) roomState = RoomState.Ready(cached)
        }
        val rooms = withContext(Dispatchers.IO) { client.rooms() }
        withContext(Dispatchers.IO) { messageCache.saveRooms(rooms) }
        roomState = RoomState.Ready(rooms)
        serverOnline = true
        prefetchRecentRooms(rooms)
        flushOutbox()
        recheckPendingSends()
        MessageNotifications.observe(appContext, rooms, selectedRoom?.id)
        notice = null
        // The pending room id is cleared before selecting, so a requested room opens at most once.
        pendingRoomId?.let { requestedRoomId ->
            pendingRoomId = null
            rooms.firstOrNull { it.id == requestedRoomId }?.let { select(it) }
        }
    } catch (error: Exception) {
        serverOnline = false
        if (error.message?.contains("로그인") == true) authenticated = false
        // Rooms already on screen stay visible with a notice, and only an empty screen switches to
        // the failed state.
        if (roomState is RoomState.Ready) {
            notice = "서버 연결이 없어 기기에 저장된 최근 대화를 표시합니다."
        } else {
            roomState = RoomState.Failed(error.message ?: "대화 목록을 불러오지 못했습니다.")
        }
    }
}
