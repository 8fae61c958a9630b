/*
 * Looks up a schedule by id through the client, giving null when none comes back.
 */
package com.ixrera.ktalk

suspend fun KakaoViewModel.findExistingSchedule(id: String): OschSchedule? {
        return client.findSchedule(id)
    }
