/*
 * Loads schedules for a from/to range in two phases: a cached copy is shown first, then a fresh
 * fetch replaces it, is written back to the cache and triggers reminder sync.
 */
package com.ixrera.ktalk

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun KakaoViewModel.loadSchedulesCoroutine(
    from: String,
    to: String,
    generation: Int,
    sessionGeneration: Int,
) {
    try {
        // Cache entries are keyed by both bounds, so from "a" and to "b" give the key "a|b".
        val cacheKey = "$from|$to"
        val cachedSchedules = withContext(Dispatchers.IO) { loadCachedSchedules(cacheKey) }
        // Results of a superseded load or session are dropped.
        if (generation != scheduleLoadGeneration || sessionGeneration != scheduleSessionGeneration) return
        if (cachedSchedules != null) {
            schedules = cachedSchedules.sortedWith(cachedScheduleComparator())
        }

        val freshSchedules = withContext(Dispatchers.IO) { loadFreshSchedules(from, to) }
            .sortedWith(freshScheduleComparator())
        // Checked again because the fresh fetch can run long enough for a newer load or session to
        // start.
        if (generation != scheduleLoadGeneration || sessionGeneration != scheduleSessionGeneration) return

        schedules = freshSchedules
        withContext(Dispatchers.IO) { writeScheduleCache(cacheKey, freshSchedules) }
        syncScheduleReminders()
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine ends instead of being reported as an error.
        if (error is CancellationException) throw error
        if (generation != scheduleLoadGeneration || sessionGeneration != scheduleSessionGeneration) return
        schedulesError = error.message ?: "ACME 일정을 불러오지 못했습니다."
    } finally {
        // Only the current load clears the loading flag, so a stale load finishing late cannot end
        // a newer load's loading state.
        if (generation == scheduleLoadGeneration && sessionGeneration == scheduleSessionGeneration) {
            schedulesLoading = false
        }
    }
}
