/*
 * Deletes the given Google Calendar event by passing it straight to the client.
 */
package com.ixrera.ktalk

suspend fun KakaoViewModel.deleteGoogleCalendarEventAsync(event: GoogleCalendarEvent) {
        client.deleteGoogleCalendarEvent(event)
    }
