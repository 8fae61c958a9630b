/*
 * Immutable schedule entry whose times stay unparsed strings; id, title, startAt, endAt, timeZone,
 * location and description must be passed.
 */
package com.ixrera.ktalk

data class OschSchedule(
    val id: String,
    val title: String,
    val startAt: String,
    val endAt: String?,
    val timeZone: String,
    val allDay: Boolean = false,
    val recurrence: String = "none",
    val recurrenceUntil: String? = null,
    val reminderMinutes: Int? = null,
    val googleCalendarId: String? = null,
    val googleEventId: String? = null,
    val location: String,
    val description: String,
    val createdAt: String = "",
    val updatedAt: String = "",
)
