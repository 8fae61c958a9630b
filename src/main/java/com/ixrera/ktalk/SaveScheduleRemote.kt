/*
 * Creates the schedule on the server for a new draft and updates it otherwise, returning the
 * client's result.
 */
package com.ixrera.ktalk

internal suspend fun KakaoViewModel.saveScheduleRemote(draft: OschScheduleDraft, payload: OschSchedule): OschSchedule {
    return if (draft.isNew) {
        client.createSchedule(payload)
    } else {
        client.updateSchedule(payload)
    }
}
