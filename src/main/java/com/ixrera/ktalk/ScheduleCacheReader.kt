/*
 * Reads the schedule list stored in the message cache under cacheKey.
 */
package com.ixrera.ktalk

internal class ScheduleCacheReader(
    private val model: KakaoViewModel,
    private val cacheKey: String,
) {
    suspend operator fun invoke(): List<OschSchedule>? =
        model.messageCache.readSchedules(cacheKey)
}
