/*
 * Approves sending for an outbox entry's room and returns any thrown failure as a Result.
 */
package com.ixrera.ktalk

suspend fun KakaoViewModel.approveOutboxSend(entry: PendingSend): Result<Unit> = runCatching {
        client.approveSend(entry.roomId)
    }
