/*
 * On logout, wipes message, photo and media caches and cancels all reminders.
 */
package com.ixrera.ktalk

internal suspend fun KakaoViewModel.clearLogoutCaches() {
    messageCache.clearAll()
    profilePhotoCache.clearAll()
    mediaCache.clearAll()
    ScheduleReminderScheduler.cancelAll(appContext)
}
