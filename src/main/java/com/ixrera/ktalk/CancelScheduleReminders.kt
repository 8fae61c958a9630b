/*
 * Cancels all reminders through the scheduler, using the app context.
 */
package com.ixrera.ktalk

internal suspend fun KakaoViewModel.cancelScheduleReminders() {
    ScheduleReminderScheduler.cancelAll(appContext)
}
