/*
 * Asks the client to approve sending in the room, by id; exceptions propagate.
 */
package com.ixrera.ktalk

suspend fun KakaoViewModel.ensureSendApproved(room: ChatRoom) {
        client.approveSend(room.id)
    }
