/*
 * The calendar and event ids that link a schedule to its Google Calendar event.
 */
package com.ixrera.ktalk

data class GoogleCalendarLink(val calendarId: String, val eventId: String)
