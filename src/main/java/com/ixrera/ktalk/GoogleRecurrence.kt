/*
 * Converts a list of Google calendar recurrence lines into a simple frequency and optional end
 * date, returning null whenever the rule uses anything that form cannot express. The RRULE is
 * split into uppercased keys. Intervals other than 1, counts and positional or month filters are
 * rejected. The start is then resolved to a local date in the given zone so BYDAY and UNTIL can be
 * checked against it. UNTIL is turned into an ISO date string by the helpers below.
 */
package com.ixrera.ktalk

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

internal fun parseGoogleRecurrence(
    rules: List<String>,
    start: String,
    allDay: Boolean,
    timeZone: String,
): ParsedGoogleRecurrence? {
    // No rules means a one-off event, which is a valid result rather than a failure.
    if (rules.isEmpty()) return ParsedGoogleRecurrence("none", null)
    // Yields null both when no line has the RRULE prefix and when several do.
    val rule = rules.singleOrNull { it.startsWith("RRULE:") } ?: return null
    if (rules.size != 1) return null
    val params = rule.removePrefix("RRULE:").split(';')
        .filter { it.isNotBlank() }
        .associate { part ->
            part.substringBefore('=').uppercase(Locale.ROOT) to part.substringAfter('=', "")
        }
    if (params.isEmpty()) return null
    if (params["INTERVAL"] != null && params["INTERVAL"] != "1") return null
    if (params["COUNT"] != null) return null
    if (params.keys.any { it.startsWith("BYSETPOS") || it == "BYMONTHDAY" || it == "BYMONTH" }) return null
    val frequency = when (params["FREQ"]) {
        "DAILY" -> "daily"
        "WEEKLY" -> "weekly"
        "MONTHLY" -> "monthly"
        "YEARLY" -> "yearly"
        else -> return null
    }
    val zone = runCatching { ZoneId.of(timeZone) }.getOrNull() ?: return null
    val startDate = runCatching {
        if (allDay) LocalDate.parse(start) else Instant.parse(start).atZone(zone).toLocalDate()
    }.getOrNull() ?: return null
    // Only a single BYDAY entry matching the start date's weekday is supported
    params["BYDAY"]?.let { raw ->
        val days = raw.split(',')
        // An ordinal prefix such as "2MO" (the second Monday) is positional and never matches.
        if (days.size != 1 || byDayToken(startDate) != days[0]) return null
    }
    val until = params["UNTIL"]?.let { raw ->
        parseUntil(raw, allDay, zone) ?: return null
    }
    // ISO dates compare as strings in date order, for example "2024-01-31" < "2024-02-01".
    if (until != null && until < startDate.toString()) return null
    return ParsedGoogleRecurrence(frequency, until)
}

private fun parseUntil(raw: String, allDay: Boolean, zone: ZoneId): String? = runCatching {
    when {
        // An 8-character value such as 20240131 is a plain date, and it is the only form accepted
        // for all-day events.
        raw.length == 8 -> LocalDate.parse(raw, DateTimeFormatter.BASIC_ISO_DATE).toString()
        allDay -> null
        else -> Instant.parse(normalizeUntilTimestamp(raw)).atZone(zone).toLocalDate().toString()
    }
}.getOrNull()

// Converts a basic-format UTC timestamp (yyyyMMdd'T'HHmmss'Z') to ISO-8601
private fun normalizeUntilTimestamp(raw: String): String {
    // For example, 20240131T235959Z becomes 2024-01-31T23:59:59Z.
    if (!raw.endsWith("Z") || raw.length < 16) return raw
    val date = raw.substring(0, 8)
    val time = raw.substring(9, 15)
    return "${date.substring(0, 4)}-${date.substring(4, 6)}-${date.substring(6, 8)}T" +
        "${time.substring(0, 2)}:${time.substring(2, 4)}:${time.substring(4, 6)}Z"
}

private fun byDayToken(date: LocalDate): String = when (date.dayOfWeek.value) {
    1 -> "MO"
    2 -> "TU"
    3 -> "WE"
    4 -> "TH"
    5 -> "FR"
    6 -> "SA"
    else -> "SU"
}
