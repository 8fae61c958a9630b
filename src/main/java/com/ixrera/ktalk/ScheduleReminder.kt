/*
 * A reminder due at triggerAt; key names it by schedule id and occurrence start.
 */
package com.ixrera.ktalk

import java.time.Instant

internal data class ScheduleReminder(
    val schedule: OschSchedule,
    val occurrence: ScheduleOccurrence,
    val triggerAt: Instant
) {
    val key: String
        get() = "${schedule.id}|${occurrence.startAt}"
}
