/*
 * Expands one stored schedule into its dated occurrences within a single calendar month. Start and
 * end instants are first turned into wall-clock times in the schedule's zone, and the recurrence
 * rule then picks matching dates. Each date gets the base time of day and the duration put back,
 * and is turned into an ISO instant string. All-day occurrences run from midnight to a midnight a
 * whole number of days later.
 */
package com.ixrera.ktalk

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.ZoneId

internal fun scheduleOccurrences(
    schedule: OschSchedule,
    month: YearMonth
): List<ScheduleOccurrence> {
    val zone = runCatching { ZoneId.of(schedule.timeZone) }.getOrDefault(ZoneId.of("Asia/Seoul"))
    val baseStart = scheduleLocalTime(schedule.startAt, schedule.timeZone) ?: return emptyList()
    val baseDate = baseStart.toLocalDate()
    val monthStart = month.atDay(1)
    val monthEnd = month.atEndOfMonth()
    // A missing or unparseable end date falls back to the month's last day, so open-ended
    // recurrences fill the whole month.
    val until = schedule.recurrenceUntil?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: monthEnd
    if (until < monthStart || baseDate > monthEnd) {
        return emptyList()
    }

    val dates = buildList {
        when (schedule.recurrence) {
            "daily" -> {
                var date = maxOf(baseDate, monthStart)
                while (!date.isAfter(monthEnd) && !date.isAfter(until)) {
                    add(date)
                    date = date.plusDays(1)
                }
            }
            "weekly" -> {
                // First day in the month that falls on the base weekday
                val offset = (baseDate.dayOfWeek.value - monthStart.dayOfWeek.value + 7) % 7
                // Example: a Wednesday base date in a month starting on Sunday gives offset
                // (3-7+7)%7=3, the first Wednesday. It moves on a week at a time while that day is
                // still before the base date.
                var date = monthStart.plusDays(offset.toLong())
                while (date.isBefore(baseDate)) {
                    date = date.plusWeeks(1)
                }
                while (!date.isAfter(monthEnd) && !date.isAfter(until)) {
                    add(date)
                    date = date.plusWeeks(1)
                }
            }
            "monthly" -> {
                val candidateMonth = maxOf(month, YearMonth.from(baseDate))
                // Months shorter than the base day are skipped, so a schedule on the 31st has no
                // occurrence in April.
                if (baseDate.dayOfMonth <= candidateMonth.lengthOfMonth()) {
                    val date = candidateMonth.atDay(baseDate.dayOfMonth)
                    if (!date.isBefore(baseDate) && !date.isAfter(until)) add(date)
                }
            }
            "yearly" -> {
                val isBaseMonth = month.monthValue == baseDate.monthValue
                // Only the base month can match, and a February 29 base date yields nothing in
                // non-leap years.
                if (isBaseMonth && baseDate.dayOfMonth <= month.lengthOfMonth()) {
                    val date = month.atDay(baseDate.dayOfMonth)
                    if (!date.isBefore(baseDate) && !date.isAfter(until)) add(date)
                }
            }
            else -> {
                // Any other recurrence value is treated as a one-time event on its base date.
                if (!baseDate.isBefore(monthStart) && !baseDate.isAfter(monthEnd)) add(baseDate)
            }
        }
    }

    val sourceEnd = schedule.endAt?.let { scheduleLocalTime(it, schedule.timeZone) }
    val sourceDuration = sourceEnd?.let { Duration.between(baseStart, it) }
    // Whole days between the start and end dates, at least 1: from the 3rd to the 5th spans 2
    // days, and a same-day end spans 1.
    val allDaySpanDays = if (schedule.allDay && sourceEnd != null) {
        Duration.between(
            baseStart.toLocalDate().atStartOfDay(),
            sourceEnd.toLocalDate().atStartOfDay()
        ).toDays().coerceAtLeast(1)
    } else {
        1L
    }
    return dates.map { date ->
        val start = LocalDateTime.of(date, baseStart.toLocalTime())
        val startInstant = if (schedule.allDay) date.atStartOfDay(zone) else start.atZone(zone)
        val endInstant = when {
            schedule.endAt == null -> null
            schedule.allDay -> date.plusDays(allDaySpanDays).atStartOfDay(zone)
            // Timed occurrences keep the source duration, measured between local wall-clock times.
            sourceDuration != null -> start.plus(sourceDuration).atZone(zone)
            else -> null
        }
        ScheduleOccurrence(
            schedule = schedule,
            startAt = startInstant.toInstant().toString(),
            endAt = endInstant?.toInstant()?.toString(),
            date = date
        )
    }
}

/**
 * Returns null when the value is not an ISO-8601 instant or the zone id is invalid;
 * scheduleOccurrences then returns no dates.
 */
private fun scheduleLocalTime(value: String, zoneId: String): LocalDateTime? {
    return runCatching {
        Instant.parse(value).atZone(ZoneId.of(zoneId)).toLocalDateTime()
    }.getOrNull()
}
