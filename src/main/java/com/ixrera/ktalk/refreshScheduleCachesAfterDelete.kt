/*
 * Empties the schedule caches held in messageCache and fetches nothing again here.
 */
package com.ixrera.ktalk

suspend fun KakaoViewModel.refreshScheduleCachesAfterDelete() {
        messageCache.clearScheduleCaches()
    }
