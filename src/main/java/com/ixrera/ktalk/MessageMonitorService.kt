/*
 * Runs a foreground service that repeatedly fetches rooms from the bridge and hands each result to
 * the notification helper. onCreate sets up the channels. onStartCommand promotes the service to
 * the foreground and starts a single polling coroutine unless one is still active. The loop stops
 * the service when the stored token is blank or the server answers 401; otherwise it waits between
 * polls for longer as failures pile up. onDestroy cancels the scope, which ends the loop. Beside
 * the service stand its notification ids, channel ids and group key as constants, and
 * mergeRoomCursors, which merges per-room timestamp cursors with optional expiry by age.
 */
package com.ixrera.ktalk

import android.app.Service
import android.content.Intent
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MessageMonitorService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope, which lives until
     * onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var monitor: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        MessageNotifications.createChannels(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs on every start command, before the duplicate check, so the monitoring
        // notification is re-posted each time.
        startForeground(NOTIFICATION_MONITOR, MessageNotifications.monitoring(this))
        // A repeated start reuses the running loop instead of launching a second poller.
        if (monitor?.isActive == true) return START_STICKY
        monitor = scope.launch {
            val credentials = DeviceCredentialStore(applicationContext)
            val client = BridgeClient(credentials)
            var failures = 0
            while (isActive) {
                if (credentials.readToken().isNullOrBlank()) {
                    stopSelf()
                    break
                }
                try {
                    val rooms = client.rooms()
                    // If the coroutine was cancelled during the request, the loop exits here
                    // before observe can post anything.
                    if (!isActive) break
                    MessageNotifications.observe(applicationContext, rooms)
                    // A success resets the ladder, so the next wait is back to 15s.
                    failures = 0
                } catch (error: ApiException) {
                    // A 401 ends monitoring at once and is never counted as a failure.
                    if (error.status == 401) {
                        stopSelf()
                        break
                    }
                    // Re-read the token before counting the failure as a
                    // transport problem.
                    if (credentials.readToken().isNullOrBlank()) {
                        stopSelf()
                        break
                    }
                    failures += 1
                } catch (_: Exception) {
                    // Cancellation thrown inside the try lands here too; the delay below then
                    // throws again and ends the coroutine.
                    failures += 1
                }
                // Backoff ladder: 15s, 30s, 60s, max 120s.
                val factor = 1 shl failures.coerceIn(0, 3)
                delay((15_000L * factor).coerceAtMost(120_000L))
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}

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
