/*
 * Hands the upcoming schedules and the app context to the reminder scheduler's sync.
 */
package com.ixrera.ktalk

internal suspend fun KakaoViewModel.applyScheduleReminders(upcoming: List<OschSchedule>) {
    ScheduleReminderScheduler.sync(appContext, upcoming)
}
