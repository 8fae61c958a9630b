/*
 * Shows a reminder notification when the reminder broadcast arrives. The schedule's title, start
 * instant, zone and all-day flag come from intent extras. It makes sure the channel exists and
 * posts only if notifications are enabled and the title is non-blank. It then always calls
 * ScheduleReminderScheduler.syncFromCache, whether or not anything was shown.
 */
package com.ixrera.ktalk

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

class ScheduleReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ScheduleReminderScheduler.ACTION_REMINDER) {
            return
        }
        val title = intent.getStringExtra(ScheduleReminderScheduler.EXTRA_TITLE).orEmpty()
        val startAt = intent.getStringExtra(ScheduleReminderScheduler.EXTRA_START_AT).orEmpty()
        val timeZone = intent.getStringExtra(ScheduleReminderScheduler.EXTRA_TIME_ZONE)
            ?: "Asia/Seoul"
        val allDay = intent.getBooleanExtra(ScheduleReminderScheduler.EXTRA_ALL_DAY, false)
        // Without an explicit id, the title's hash is used, so reminders with the same title
        // replace each other.
        val notificationId = intent.getIntExtra(
            ScheduleReminderScheduler.EXTRA_NOTIFICATION_ID,
            title.hashCode()
        )

        // On Android 8 and later the channel must exist before posting, or the notification is not
        // shown.
        ensureChannel(context)
        if (
            NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            title.isNotBlank()
        ) {
            val zone = runCatching { ZoneId.of(timeZone) }
                .getOrDefault(ZoneId.of("Asia/Seoul"))
            // All-day reminders show only the date, while others add an AM/PM marker and the time
            // in the schedule's zone. An unparseable instant falls back to fixed text.
            val formatted = runCatching {
                val instant = Instant.parse(startAt)
                if (allDay) {
                    DateTimeFormatter.ofPattern("M월 d일 종일", Locale.KOREAN)
                        .format(instant.atZone(zone))
                } else {
                    DateTimeFormatter.ofPattern("M월 d일 a h:mm", Locale.KOREAN)
                        .format(instant.atZone(zone))
                }
            }.getOrDefault("예정된 일정")

            val launchIntent = Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Request code 0 with FLAG_UPDATE_CURRENT means every reminder shares one
            // PendingIntent that just opens MainActivity.
            val openApp = PendingIntent.getActivity(
                context,
                0,
                launchIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val notification = NotificationCompat.Builder(
                context,
                ScheduleReminderScheduler.CHANNEL_ID
            )
                .setSmallIcon(R.drawable.ic_launcher_monochrome)
                .setContentTitle(title)
                .setContentText(formatted)
                .setStyle(NotificationCompat.BigTextStyle().bigText(formatted))
                .setContentIntent(openApp)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()
            // Posting can throw, for instance without notification permission. The failure is
            // dropped so the resync below still runs.
            runCatching {
                NotificationManagerCompat.from(context).notify(notificationId, notification)
            }
        }

        runCatching {
            ScheduleReminderScheduler.syncFromCache(context)
        }
    }

    private fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            ScheduleReminderScheduler.CHANNEL_ID,
            "OSCH 일정 알림",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "일정 시작 전 알림"
        }
        // Creating a channel that already exists does not reset its importance, so repeated calls
        // here keep any user-changed setting.
        manager.createNotificationChannel(channel)
    }
}
