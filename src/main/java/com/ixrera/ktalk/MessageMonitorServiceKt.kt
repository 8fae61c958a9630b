/*
 * Holds notification ids, channel ids and a group key as constants, and merges per-room timestamp
 * cursors with optional expiry by age.
 */
@file:JvmName("MessageMonitorServiceKt")

package com.ixrera.ktalk

private const val NOTIFICATION_MONITOR = 7100

private const val NOTIFICATION_SUMMARY = 7101

/**
 * Merges room cursors: entries in [latest] win; entries only in [old] are kept
 * unless they are older than [ttlMs] relative to [nowMs].
 */
fun mergeRoomCursors(
    old: Map<String, Long>,
    latest: Map<String, Long>,
    nowMs: Long = 0L,
    ttlMs: Long = 2_592_000_000L,
): Map<String, Long> {
    // Copying latest first means its values always win on shared keys.
    val merged = latest.toMutableMap()
    for ((key, at) in old) {
        if (key in merged) continue
        // Only expire cursors with a positive value older than the TTL.
        // `nowMs <= 0` turns expiry off for callers that merge without a clock.
        if (nowMs > 0L && ttlMs > 0L && at in 1..<(nowMs - ttlMs)) continue
        merged[key] = at
    }
    return merged
}

private const val CHANNEL_MONITOR = "kakao_connection"

private const val CHANNEL_MESSAGES = "kakao_messages"

private const val MESSAGE_GROUP = "osch-kakao-messages"
