/*
 * Writes the given fresh schedule list to the message cache under cacheKey.
 */
package com.ixrera.ktalk

internal class ScheduleCacheSaver(
    private val model: KakaoViewModel,
    private val cacheKey: String,
    private val fresh: List<OschSchedule>,
) {
    suspend operator fun invoke() {
        model.messageCache.saveSchedules(cacheKey, fresh)
    }
}
