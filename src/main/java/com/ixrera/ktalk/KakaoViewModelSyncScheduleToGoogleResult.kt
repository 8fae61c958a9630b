/*
 * Writes a schedule to the given Google calendar through the client and returns the link whose ids
 * the linking step copies onto the schedule.
 */
package com.ixrera.ktalk

internal class KakaoViewModelSyncScheduleToGoogleResult(
    private val viewModel: KakaoViewModel,
    private val schedule: OschSchedule,
    private val calendarId: String
) {
    suspend operator fun invoke(): GoogleCalendarLink =
        viewModel.client.writeGoogleSchedule(schedule, calendarId)
}
