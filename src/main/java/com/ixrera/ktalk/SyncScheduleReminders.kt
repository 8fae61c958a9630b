/*
 * Fetches upcoming schedules on the IO dispatcher and applies them as reminders, unless the
 * session generation changed in the meantime; other failures are swallowed, and cancellation is
 * not.
 */
package com.ixrera.ktalk

import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun KakaoViewModel.syncScheduleReminders(sessionGeneration: Int) {
    try {
        // Today's date in Seoul anchors the fetch window.
        val today = LocalDate.now(ZoneId.of("Asia/Seoul"))
        val upcoming = withContext(Dispatchers.IO) {
            fetchUpcomingSchedules(today)
        }
        // A newer session began during the fetch, so these stale schedules are discarded.
        if (sessionGeneration != scheduleSessionGeneration) return
        withContext(Dispatchers.IO) {
            applyScheduleReminders(upcoming)
        }
        lastScheduleReminderSyncAt = System.currentTimeMillis()
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine still stops.
        if (error is CancellationException) throw error
        // 세션이 바뀌지 않았고 토큰이 사라진 경우에만 예약 알람을 해제한다.
        if (sessionGeneration == scheduleSessionGeneration && sessionStore.readToken() == null) {
            withContext(Dispatchers.IO) {
                cancelScheduleReminders()
            }
        }
    }
}
