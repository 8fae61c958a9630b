/*
 * Fetches Google Calendar events for a date range off the main thread and publishes either the
 * events or an error message to the view model. Outcomes from a load superseded by a newer
 * generation or session are discarded.
 */
package com.ixrera.ktalk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun KakaoViewModel.loadGoogleCalendarEvents(
    generation: Int,
    sessionGeneration: Int,
    from: String,
    toExclusive: String,
) {
    try {
        val events = withContext(Dispatchers.IO) {
            client.googleCalendarEvents(from, toExclusive)
        }
        if (generation != googleEventsGeneration || sessionGeneration != scheduleSessionGeneration) return
        googleCalendarEvents = events
    } catch (e: Exception) {
        if (generation != googleEventsGeneration || sessionGeneration != scheduleSessionGeneration) return
        googleCalendarEventsError = e.message ?: "Google Calendar 일정을 불러오지 못했습니다."
    } finally {
        // Only the current load clears the flag, so a stale finish cannot end a newer load's
        // loading state.
        if (generation == googleEventsGeneration && sessionGeneration == scheduleSessionGeneration) {
            googleCalendarEventsLoading = false
        }
    }
}
