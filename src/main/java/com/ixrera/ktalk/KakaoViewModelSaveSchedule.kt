/*
 * Saves a schedule draft by building a trimmed schedule that keeps the Google calendar and event
 * ids of any stored schedule with the same id. It then persists the schedule on the IO dispatcher
 * and merges it into the in-memory list. A session generation captured by the caller lets results
 * from a superseded session be dropped.
 */
package com.ixrera.ktalk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun KakaoViewModel.saveSchedule(
    draft: OschScheduleDraft,
    sessionGeneration: Int,
    onComplete: (OschSchedule?) -> Unit
) {
    try {
        val existing = schedules.firstOrNull { it.id == draft.id }
        val draftSchedule = OschSchedule(
            id = draft.id,
            title = draft.title.trim(),
            startAt = draft.startAt,
            endAt = draft.endAt,
            timeZone = draft.timeZone,
            allDay = draft.allDay,
            recurrence = draft.recurrence,
            recurrenceUntil = draft.recurrenceUntil,
            reminderMinutes = draft.reminderMinutes,
            googleCalendarId = existing?.googleCalendarId,
            googleEventId = existing?.googleEventId,
            location = draft.location.trim(),
            description = draft.description.trim()
        )
        // The schedule returned by persistSchedule, not the draft, is what goes into the list and
        // to onComplete.
        val updated = withContext(Dispatchers.IO) {
            persistSchedule(draft, this@saveSchedule, draftSchedule)
        }
        // A newer schedule session has started; discard this result.
        if (sessionGeneration != scheduleSessionGeneration) {
            onComplete(null)
            return
        }
        // Removing any entry with the same id before appending makes an edit replace the old entry
        // instead of duplicating it, and the list stays ordered by startAt.
        schedules = (schedules.filterNot { it.id == updated.id } + updated)
            .sortedBy { it.startAt }
        schedulesError = null
        withContext(Dispatchers.IO) { updateScheduleCache(this@saveSchedule) }
        syncScheduleReminders(requestPermission = true)
        onComplete(updated)
    } catch (error: Exception) {
        // A failure from a superseded session leaves the current session's error untouched, but
        // the caller still receives null.
        if (sessionGeneration == scheduleSessionGeneration) {
            schedulesError = error.message
                ?: "일정을 저장하지 못했습니다."
        }
        onComplete(null)
    }
}
