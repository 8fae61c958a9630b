/*
 * Delegates clearing of the schedule caches to the message cache.
 */
package com.ixrera.ktalk

internal suspend fun KakaoViewModel.clearScheduleCaches() {
    messageCache.clearScheduleCaches()
}
