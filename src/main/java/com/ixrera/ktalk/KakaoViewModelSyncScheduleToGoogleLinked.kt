/*
 * Stores a Google Calendar link on a schedule by saving, through the client, a copy carrying the
 * link's calendar and event ids, and returns the updated schedule.
 */
package com.ixrera.ktalk

internal class KakaoViewModelSyncScheduleToGoogleLinked(
    private val viewModel: KakaoViewModel,
    private val schedule: OschSchedule,
    private val result: GoogleCalendarLink
) {
    suspend operator fun invoke(): OschSchedule =
        viewModel.client.updateSchedule(
            schedule.copy(
                googleCalendarId = result.calendarId,
                googleEventId = result.eventId
            )
        )
}
