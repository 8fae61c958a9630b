/*
 * Schedules one wake-up alarm per schedule for which nextScheduleReminder returns a reminder, each
 * delivering a broadcast to ScheduleReminderReceiver with the title, start, time zone and all-day
 * flag as extras. sync first cancels every alarm recorded in preferences, then registers the new
 * ones, stores their hashes and caches the schedule list so syncFromCache can rebuild the alarms
 * without fresh data. The SHA-256 hex of the reminder key links the steps: it forms the intent's
 * data URI, and its first eight hex digits give both the request code and the notification id.
 * cancelAll removes the alarms, the stored hashes and the schedule caches. The three run one at a
 * time, so a sync from the app and one from a broadcast cannot interleave.
 */
package com.ixrera.ktalk

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import java.security.MessageDigest
import java.time.Instant

object ScheduleReminderScheduler {
    const val CHANNEL_ID = "osch_schedule_reminders"
    const val ACTION_REMINDER = "com.ixrera.ktalk.action.SCHEDULE_REMINDER"

    const val EXTRA_NOTIFICATION_ID = "notification_id"
    const val EXTRA_TITLE = "schedule_title"
    const val EXTRA_START_AT = "schedule_start_at"
    const val EXTRA_TIME_ZONE = "schedule_time_zone"
    const val EXTRA_ALL_DAY = "schedule_all_day"

    private const val PREFS = "schedule_reminders_v1"
    private const val KEY_ALARMS = "alarm_keys"
    private const val CACHE_KEY = "schedule-reminder-source"

    @Synchronized
    fun sync(context: Context, schedules: List<OschSchedule>, now: Instant = Instant.now()) {
        val app = context.applicationContext
        // Old alarms are cancelled before anything else, so an empty schedules list leaves no
        // alarms behind.
        cancelAlarms(app)
        val alarmManager = app.getSystemService(AlarmManager::class.java) ?: return
        // A set drops duplicate hashes, so two schedules with the same reminder key share one
        // alarm, and FLAG_UPDATE_CURRENT gives it the later schedule's extras.
        val activeKeys = linkedSetOf<String>()
        for (schedule in schedules) {
            val reminder = nextScheduleReminder(schedule, now) ?: continue
            val hash = sha256(reminder.key)
            // Request code derived from the first 32 bits of the hash, kept non-negative
            val requestCode = (hash.take(8).toLong(16) and 0x7fffffffL).toInt()
            // The action and data URI must match those rebuilt in cancelAlarms, because
            // PendingIntent matching compares them and the request code but ignores extras.
            val intent = Intent(app, ScheduleReminderReceiver::class.java)
                .setAction(ACTION_REMINDER)
                .setData(Uri.parse("osch-schedule://reminder/$hash"))
                .putExtra(EXTRA_NOTIFICATION_ID, requestCode)
                .putExtra(EXTRA_TITLE, schedule.title)
                .putExtra(EXTRA_START_AT, reminder.occurrence.startAt)
                .putExtra(EXTRA_TIME_ZONE, schedule.timeZone)
                .putExtra(EXTRA_ALL_DAY, schedule.allDay)
            // For example, a hash starting 9a3f0c12 gives 0x9a3f0c12 masked to 0x1a3f0c12, request
            // code 440339474.
            val pending = PendingIntent.getBroadcast(
                app,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val triggerAt = reminder.triggerAt.toEpochMilli()
            // Exact alarms are used only on API 31+ with permission granted; older versions always
            // take the inexact branch, so delivery may be delayed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            }
            activeKeys.add(hash)
        }
        // The new set replaces the previous one whole, and it is the only record cancelAlarms
        // reads on the next sync.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY_ALARMS, activeKeys)
            .apply()
        // The full input list is cached, including schedules that got no reminder, so a later
        // resync recomputes them against the current time.
        LocalMessageCache(app).saveSchedules(CACHE_KEY, schedules)
    }

    @Synchronized
    fun cancelAll(context: Context) {
        val app = context.applicationContext
        cancelAlarms(app)
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_ALARMS)
            .apply()
        LocalMessageCache(app).clearScheduleCaches()
    }

    @Synchronized
    fun syncFromCache(context: Context) {
        val app = context.applicationContext
        // With nothing cached, existing alarms are left untouched.
        val schedules = LocalMessageCache(app).readSchedules(CACHE_KEY) ?: return
        sync(app, schedules)
    }

    private fun cancelAlarms(context: Context) {
        val app = context.applicationContext
        val alarmManager = app.getSystemService(AlarmManager::class.java) ?: return
        val keys = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY_ALARMS, emptySet())
            .orEmpty()
        keys.forEach { hash ->
            val requestCode = hash.take(8).toLongOrNull(16)?.and(0x7fffffffL)?.toInt() ?: return@forEach
            val intent = Intent(app, ScheduleReminderReceiver::class.java)
                .setAction(ACTION_REMINDER)
                .setData(Uri.parse("osch-schedule://reminder/$hash"))
            val pending = PendingIntent.getBroadcast(
                app,
                requestCode,
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
            )
            if (pending != null) {
                alarmManager.cancel(pending)
                // Cancelling the PendingIntent itself stops later lookups from finding it.
                pending.cancel()
            }
        }
    }

    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Gives 64 lower-case hex characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
