/*
 * Room list loading state: in progress, loaded rooms, or a failure message.
 */
package com.ixrera.ktalk

sealed interface RoomState {
    data object Loading : RoomState
    data class Ready(val rooms: List<ChatRoom>) : RoomState
    data class Failed(val message: String) : RoomState
}
