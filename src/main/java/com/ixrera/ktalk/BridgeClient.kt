/*
 * Converts schedules to and from JSON. toJson serializes an OschSchedule, and toSchedule rebuilds
 * one, returning null when required fields are blank. Nullable fields are written as JSON null and
 * read back as Kotlin null.
 */
package com.ixrera.ktalk

import org.json.JSONObject

private const val OSCH_ORIGIN = "https://app.example"
private const val SESSION_KEY_ALIAS = "osch-native-device-v1"

/**
 * With includeId true the id is written but the Google calendar and event ids are not; false does
 * the reverse.
 */
private fun OschSchedule.toJson(includeId: Boolean): String = JSONObject().apply {
    if (includeId) put("id", id)
    put("title", title)
    put("startAt", startAt)
    put("endAt", endAt ?: JSONObject.NULL)
    put("timeZone", timeZone)
    put("allDay", allDay)
    put("recurrence", recurrence)
    put("recurrenceUntil", recurrenceUntil ?: JSONObject.NULL)
    // JSONObject.put with a null value removes the key, so JSON null is written explicitly to keep
    // the key present.
    if (reminderMinutes == null) put("reminderMinutes", JSONObject.NULL) else put("reminderMinutes", reminderMinutes)
    if (!includeId) {
        put("googleCalendarId", googleCalendarId ?: JSONObject.NULL)
        put("googleEventId", googleEventId ?: JSONObject.NULL)
    }
    put("location", location)
    put("description", description)
}.toString()

private fun JSONObject.toSchedule(): OschSchedule? {
    val id = optString("id")
    val title = optString("title")
    val startAt = optString("startAt")
    // Falls back to Asia/Seoul only when the key is absent.
    val timeZone = optString("timeZone", "Asia/Seoul")
    // Without id, title, startAt or a time zone the object is unusable, so no schedule is built.
    if (id.isBlank() || title.isBlank() || startAt.isBlank() || timeZone.isBlank()) return null
    return OschSchedule(
        id = id,
        title = title,
        startAt = startAt,
        endAt = optString("endAt").ifBlank { null }?.takeUnless { it == "null" },
        timeZone = timeZone,
        allDay = optBoolean("allDay"),
        recurrence = optString("recurrence", "none"),
        recurrenceUntil = optString("recurrenceUntil").ifBlank { null }?.takeUnless { it == "null" },
        reminderMinutes = if (isNull("reminderMinutes")) null else optInt("reminderMinutes"),
        googleCalendarId = optString("googleCalendarId").ifBlank { null }?.takeUnless { it == "null" },
        googleEventId = optString("googleEventId").ifBlank { null }?.takeUnless { it == "null" },
        location = optString("location"),
        description = optString("description"),
        createdAt = optString("createdAt"),
        updatedAt = optString("updatedAt"),
    )
}
