/*
 * Asks the client to delete the Google event behind an OschSchedule.
 */
package com.ixrera.ktalk

suspend fun KakaoViewModel.deleteScheduleEvent(schedule: OschSchedule) {
        client.deleteGoogleEvent(schedule)
    }
