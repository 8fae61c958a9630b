/*
 * Fetches the Google Calendar list on the IO dispatcher and writes the rows, an error message or
 * the cleared loading flag back into the model. Each write is guarded by comparing this loader's
 * generation with the model's current one, so a newer load silently discards an older load's
 * outcome.
 */
package com.ixrera.ktalk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GoogleCalendarLoader(
    private val generation: Int,
    private val model: KakaoViewModel,
) {
    suspend operator fun invoke() {
        // Results are applied only while this load is still the latest one.
        try {
            val rows = withContext(Dispatchers.IO) {
                model.client.googleCalendars()
            }
            if (generation == model.googleCalendarGeneration) {
                model.googleCalendars = rows
                model.googleCalendarsLoaded = true
            }
        } catch (error: Exception) {
            if (generation == model.googleCalendarGeneration) {
                // A null exception message falls back to the fixed Korean text.
                model.googleCalendarError =
                    error.message ?: "Google Calendar 목록을 불러오지 못했습니다."
            }
        } finally {
            if (generation == model.googleCalendarGeneration) {
                // A stale load leaves the loading flag for its successor to clear.
                model.googleCalendarsLoading = false
            }
        }
    }
}
