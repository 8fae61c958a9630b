/*
 * Clears the schedule caches held by the view model's message cache.
 */
package com.ixrera.ktalk

suspend fun KakaoViewModel.clearScheduleCache() {
    messageCache.clearScheduleCaches()
}
