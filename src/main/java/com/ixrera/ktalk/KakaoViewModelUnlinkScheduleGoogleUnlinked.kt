/*
 * Removes a schedule's Google link by saving, through the client, a copy with both calendar and
 * event ids set to null, and returns the result.
 */
package com.ixrera.ktalk

internal class KakaoViewModelUnlinkScheduleGoogleUnlinked(
    private val viewModel: KakaoViewModel,
    private val schedule: OschSchedule
) {
    suspend operator fun invoke(): OschSchedule =
        viewModel.client.updateSchedule(
            schedule.copy(
                googleCalendarId = null,
                googleEventId = null
            )
        )
}
