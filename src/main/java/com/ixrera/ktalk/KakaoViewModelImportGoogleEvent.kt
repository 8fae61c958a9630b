/*
 * Copies one Google Calendar event into OSCH schedules. It rejects single occurrences of a
 * recurring series and converts the recurrence and the start and end times. It then finds any
 * schedule already linked to the event, locally or on the server, and creates or updates it
 * through client. The result is merged into schedules, persisted, reminders are resynced, and the
 * outcome goes to onComplete. Every failure becomes an error message passed to onComplete instead
 * of a thrown exception.
 */
package com.ixrera.ktalk

import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun KakaoViewModel.importGoogleEvent(
    event: GoogleCalendarEvent,
    sessionGeneration: Int,
    onComplete: (OschSchedule?, String?) -> Unit,
) {
    try {
        if (event.recurringEventId != null) {
            throw ApiException("반복 시리즈의 개별 발생 대신 시리즈 자체를 선택해 주세요.")
        }
        // A null result means the rules cannot be mapped, so the import stops here.
        val recurrence = parseGoogleRecurrence(
            event.recurrenceRules,
            event.start,
            event.allDay,
            event.timeZone,
        ) ?: throw ApiException("이 Google 반복 규칙은 아직 OSCH로 가져올 수 없습니다. Google Calendar에서 시리즈를 확인해 주세요.")

        // The zone only matters for all-day dates, which become midnight in that zone; timed
        // values are already instants.
        val zone = scheduleZone(event.timeZone)
        val startAt = if (event.allDay) {
            LocalDate.parse(event.start).atStartOfDay(zone).toInstant()
        } else {
            Instant.parse(event.start)
        }.toString()
        val endAt = if (event.allDay) {
            LocalDate.parse(event.end).atStartOfDay(zone).toInstant()
        } else {
            Instant.parse(event.end)
        }.toString()
        val localMatch = schedules.firstOrNull {
            it.googleCalendarId == event.calendarId && it.googleEventId == event.id
        }
        // Falls back to an ID hashed from "calendarId|eventId", so importing the same event again
        // always yields the same ID.
        val oschScheduleId = localMatch?.id ?: "gcal-${"${event.calendarId}|${event.id}".sha256Hex()}"
        // Not in the loaded list: look the derived ID up on the server.
        val existing = localMatch ?: withContext(Dispatchers.IO) {
            client.findSchedule(oschScheduleId)
        }
        val candidate = OschSchedule(
            id = oschScheduleId,
            title = event.title.take(200),
            startAt = startAt,
            endAt = endAt,
            timeZone = event.timeZone,
            allDay = event.allDay,
            recurrence = recurrence.recurrence,
            recurrenceUntil = recurrence.until,
            reminderMinutes = existing?.reminderMinutes,
            googleCalendarId = event.calendarId.takeIf { event.calendarWritable } ?: existing?.googleCalendarId,
            googleEventId = event.id.takeIf { event.calendarWritable } ?: existing?.googleEventId,
            location = event.location.take(300),
            description = event.description.take(4000),
            createdAt = existing?.createdAt.orEmpty(),
            updatedAt = existing?.updatedAt.orEmpty(),
        )
        val imported = withContext(Dispatchers.IO) {
            if (existing != null) {
                client.updateSchedule(candidate)
            } else {
                // Create without the Google source IDs first, then attach them with an update.
                val created = client.createSchedule(
                    candidate.copy(googleCalendarId = null, googleEventId = null)
                )
                // The attach step runs only when a writable calendar supplied IDs; otherwise the
                // created schedule is returned as is.
                if (candidate.googleEventId != null) {
                    client.updateSchedule(created.copy(
                        googleCalendarId = candidate.googleCalendarId,
                        googleEventId = candidate.googleEventId,
                    ))
                } else {
                    created
                }
            }
        }
        // A newer session may have started during the network calls; the server writes stand, but
        // the local list is left untouched.
        if (sessionGeneration != scheduleSessionGeneration) {
            onComplete(null, "세션이 만료되어 가져오기를 중단했습니다.")
            return
        }
        // Replacing by id avoids a duplicate entry when an existing schedule was updated; the list
        // stays ordered by the startAt string.
        schedules = (schedules.filterNot { it.id == imported.id } + imported).sortedBy { it.startAt }
        withContext(Dispatchers.IO) {
            persistSchedules()
        }
        syncScheduleReminders(true)
        onComplete(imported, null)
    } catch (e: Exception) {
        onComplete(null, e.message ?: "Google 일정을 OSCH로 복사하지 못했습니다.")
    }
}
