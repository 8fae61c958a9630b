/*
 * Pairs a schedule with one dated occurrence, keyed by schedule id and date.
 */
package com.ixrera.ktalk

import java.time.LocalDate

data class ScheduleOccurrence(
    val schedule: OschSchedule,
    val startAt: String,
    val endAt: String?,
    val date: LocalDate,
) {
    val key: String get() = "${schedule.id}@$date"
}
