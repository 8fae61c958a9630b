/*
 * Finds a schedule's earliest reminder whose trigger time, the occurrence start minus
 * reminderMinutes, lies strictly after now. It calls scheduleOccurrences month by month. The scan
 * runs from the month holding yesterday in the schedule's zone through the month holding now plus
 * horizonDays.
 */
package com.ixrera.ktalk

import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId

internal fun nextScheduleReminder(
    schedule: OschSchedule,
    now: Instant,
    horizonDays: Long = 730
): ScheduleReminder? {
    val minutes = schedule.reminderMinutes ?: return null
    val zone = runCatching { ZoneId.of(schedule.timeZone) }.getOrDefault(ZoneId.of("Asia/Seoul"))
    val start = YearMonth.from(now.atZone(zone).toLocalDate().minusDays(1))
    val end = YearMonth.from(now.atZone(zone).toLocalDate().plusDays(horizonDays))
    var best: ScheduleReminder? = null
    var month = start
    while (month <= end) {
        scheduleOccurrences(schedule, month).forEach { occurrence ->
            val triggerAt = Instant.parse(occurrence.startAt).minusSeconds(minutes.toLong() * 60)
            if (triggerAt.isAfter(now) && (best == null || triggerAt.isBefore(best!!.triggerAt))) {
                best = ScheduleReminder(schedule, occurrence, triggerAt)
            }
        }
        month = month.plusMonths(1)
    }
    return best
}
