/*
 * Deletes a schedule by its string id, passing it straight to the client.
 */
package com.ixrera.ktalk

suspend fun KakaoViewModel.deleteScheduleById(id: String) {
        client.deleteSchedule(id)
    }
