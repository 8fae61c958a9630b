/*
 * Rules the schedule pane and reminders rest on: occurrences per month for each recurrence,
 * the next reminder, and the scheduler's alarm keys.
 */
package com.ixrera.ktalk

import android.app.AlarmManager
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Checks the schedule rules directly under Robolectric, without the app screen or stub servers.
 * schedule builds an OschSchedule in Asia/Seoul whose id joins its start and recurrence. dates
 * reduces one month of scheduleOccurrences to ISO date strings. Start times at 01:00Z fall at
 * 10:00 in Seoul, on the same calendar date. The last test reads alarms through Robolectric's
 * shadow AlarmManager and checks that each sync replaces the earlier alarms and records its list
 * in LocalMessageCache.
 */
@RunWith(RobolectricTestRunner::class)
class ScheduleRulesTest {
    private fun schedule(start: String, end: String?, recurrence: String = "none", until: String? = null, allDay: Boolean = false, reminder: Int? = null) =
        OschSchedule("s-$start-$recurrence", "일정", start, end, "Asia/Seoul", allDay, recurrence, until, reminder, location = "", description = "")

    private fun dates(schedule: OschSchedule, month: String) = scheduleOccurrences(schedule, YearMonth.parse(month)).map { it.date.toString() }

    @Test
    fun occurrencesFollowEachRecurrence() {
        val monthly31 = schedule("2027-01-31T01:00:00Z", "2027-01-31T02:00:00Z", "monthly")
        // Monthly from 31 January lands on 31 March; April, with 30 days, gets no date rather than
        // the 30th.
        assertEquals(listOf("2027-03-31"), dates(monthly31, "2027-03"))
        assertEquals(emptyList<String>(), dates(monthly31, "2027-04"))
        val weekly = schedule("2027-01-04T01:00:00Z", "2027-01-04T02:00:00Z", "weekly", until = "2027-01-20")
        // Weekly from 4 January until 20 January gives the 4th, 11th and 18th; the 25th is past
        // until, and February gets nothing.
        assertEquals(listOf("2027-01-04", "2027-01-11", "2027-01-18"), dates(weekly, "2027-01"))
        assertEquals(emptyList<String>(), dates(weekly, "2027-02"))
        // With no end and no until, December gives the 22nd and 29th; 01:30Z is 10:30 in Seoul,
        // still the same date.
        assertEquals(listOf("2026-12-22", "2026-12-29"), dates(schedule("2026-12-22T01:30:00Z", null, "weekly"), "2026-12"))
        val leap = schedule("2028-02-29T01:00:00Z", null, "yearly")
        // Yearly from 29 February 2028: 2029 has no such day and gets nothing, not 28 February,
        // while the leap year 2032 gets the 29th.
        assertEquals(emptyList<String>(), dates(leap, "2029-02"))
        assertEquals(listOf("2032-02-29"), dates(leap, "2032-02"))
        val daily = schedule("2027-01-30T01:00:00Z", null, "daily", until = "2027-02-02")
        // The until date itself counts: daily from 30 January until 2 February gives 1 and 2
        // February.
        assertEquals(listOf("2027-02-01", "2027-02-02"), dates(daily, "2027-02"))
        assertEquals(emptyList<String>(), dates(schedule("2027-01-05T01:00:00Z", null), "2027-02"))
    }

    @Test
    fun allDayOccurrencesSpanWholeDaysInTheZone() {
        // 15:00Z is midnight in Seoul, so the trip runs from 3 January 00:00 to 5 January 00:00
        // local time. It yields one occurrence dated the 3rd, with its instants unchanged.
        val trip = schedule("2027-01-02T15:00:00Z", "2027-01-04T15:00:00Z", allDay = true)
        val occurrence = scheduleOccurrences(trip, YearMonth.of(2027, 1)).single()
        assertEquals(LocalDate.of(2027, 1, 3), occurrence.date)
        assertEquals("2027-01-02T15:00:00Z", occurrence.startAt)
        assertEquals("2027-01-04T15:00:00Z", occurrence.endAt)
    }

    @Test
    fun nextReminderIsTheEarliestFutureTrigger() {
        val weekly = schedule("2027-01-04T01:00:00Z", null, "weekly", reminder = 30)
        val next = nextScheduleReminder(weekly, Instant.parse("2027-01-04T00:45:00Z"))!!
        // Now is 00:45Z on the 4th, already past that day's trigger at 00:30Z (01:00Z minus 30
        // minutes), so the next trigger is a week later.
        assertEquals(Instant.parse("2027-01-11T00:30:00Z"), next.triggerAt)
        // The key is the schedule id, a bar, and the occurrence's start instant.
        assertEquals("s-2027-01-04T01:00:00Z-weekly|2027-01-11T01:00:00Z", next.key)
        assertNull(nextScheduleReminder(weekly.copy(reminderMinutes = null), Instant.parse("2027-01-01T00:00:00Z")))
        // A one-off schedule whose start has passed has no next reminder.
        assertNull(nextScheduleReminder(schedule("2027-01-04T01:00:00Z", null, reminder = 10), Instant.parse("2027-01-05T00:00:00Z")))
    }

    @Test
    fun schedulerKeysAlarmsByReminderHashAndReplacesThemOnSync() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        val now = Instant.parse("2027-01-01T00:00:00Z")
        val first = schedule("2027-01-04T01:00:00Z", null, reminder = 10)
        val second = schedule("2027-01-05T01:00:00Z", null, "daily", reminder = 0)
        ScheduleReminderScheduler.sync(context, listOf(first, second, schedule("2027-01-06T01:00:00Z", null)), now)
        // The third schedule has no reminder, so only two alarms are set. The first fires at
        // 00:50Z on the 4th; the second fires at its own start, 01:00Z on the 5th, because its
        // reminder is 0 minutes.
        assertEquals(2, alarms.scheduledAlarms.size)
        val hash = "${first.id}|2027-01-04T01:00:00Z".sha256Hex()
        val alarm = alarms.scheduledAlarms.single { it.triggerAtTime == Instant.parse("2027-01-04T00:50:00Z").toEpochMilli() }
        val intent = shadowOf(alarm.operation).savedIntent
        // PendingIntent matching compares the intent's data, so a data URI per reminder hash keeps
        // the alarms apart.
        assertEquals("osch-schedule://reminder/$hash", intent.dataString)
        // The notification id is the hash's first 8 hex digits masked to a non-negative int; for
        // example, ffffffff gives 2147483647.
        assertEquals((hash.take(8).toLong(16) and 0x7fffffffL).toInt(), intent.getIntExtra(ScheduleReminderScheduler.EXTRA_NOTIFICATION_ID, -1))
        ScheduleReminderScheduler.sync(context, listOf(second), now)
        // Syncing without the first schedule cancels its alarm.
        assertEquals(1, alarms.scheduledAlarms.size)
        assertTrue(LocalMessageCache(context).readSchedules("schedule-reminder-source")!!.single() == second)
    }
}
