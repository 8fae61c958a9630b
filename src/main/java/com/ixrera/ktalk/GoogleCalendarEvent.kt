/*
 * One Google Calendar event. start and end are ISO instants, or ISO dates for all-day events;
 * recurringEventId and originalStart mark a single occurrence of a series.
 */
package com.ixrera.ktalk

data class GoogleCalendarEvent(
    val id: String,
    val calendarId: String,
    val calendarName: String,
    val timeZone: String,
    val calendarWritable: Boolean,
    val title: String,
    val description: String,
    val location: String,
    val start: String,
    val end: String,
    val allDay: Boolean,
    val recurringEventId: String?,
    val originalStart: String?,
    val recurrenceRules: List<String>,
)
