/*
 * Calls ScheduleReminderScheduler.syncFromCache after device boot or a change in the exact-alarm
 * permission state, and ignores every other broadcast. Any exception from the sync is caught and
 * not passed on.
 */
package com.ixrera.ktalk

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ScheduleReminderBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (
            intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED
        ) {
            return
        }
        runCatching {
            ScheduleReminderScheduler.syncFromCache(context)
        }
    }
}
