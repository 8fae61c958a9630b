/*
 * Time zone and date labels of the schedule pane, the month switch that keeps the selected day in
 * the shown month, and the short time a room row shows.
 */
package com.ixrera.ktalk

import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** An unknown zone id falls back to Asia/Seoul, like the schedule code beside it. */
fun scheduleZone(id: String): ZoneId = runCatching { ZoneId.of(id) }.getOrDefault(ZoneId.of("Asia/Seoul"))

/** For example Asia/Seoul (UTC+09:00). */
fun scheduleZoneLabel(zoneId: String): String {
    val offset = ZonedDateTime.now(scheduleZone(zoneId)).offset.id.replace("Z", "+00:00")
    return "$zoneId (UTC$offset)"
}

/** For example 12월 18일 금요일, with 오늘 added for today's date in the zone. */
fun scheduleDayLabel(date: LocalDate, zone: ZoneId): String {
    val label = DateTimeFormatter.ofPattern("M월 d일 EEEE", Locale.KOREAN).format(date)
    return if (date == LocalDate.now(zone)) "$label, 오늘" else label
}

fun dayContentDescription(date: LocalDate, zone: ZoneId, oschCount: Int, googleCount: Int): String =
    "${scheduleDayLabel(date, zone)}, OSCH ${oschCount}건, Google ${googleCount}건"

/** Shows target and moves a selection outside it to the first day of target. */
fun showMonth(month: MutableState<YearMonth>, selectedDate: MutableState<LocalDate>, target: YearMonth) {
    month.value = target
    if (YearMonth.from(selectedDate.value) != target) selectedDate.value = target.atDay(1)
}

/** Today's times as 오후 3:05, earlier days of this year as 12월 3일, older ones with the year. */
fun roomTime(text: String): String {
    val millis = parseTimestamp(text) ?: return ""
    val time = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
    val today = LocalDate.now(ZoneId.systemDefault())
    val pattern = when {
        time.toLocalDate() == today -> "a h:mm"
        time.year == today.year -> "M월 d일"
        else -> "yyyy. M. d."
    }
    return DateTimeFormatter.ofPattern(pattern, Locale.KOREAN).format(time)
}
