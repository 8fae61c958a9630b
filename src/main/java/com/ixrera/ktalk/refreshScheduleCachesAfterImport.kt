/*
 * Empties messageCache's schedule caches, the same call refreshScheduleCachesAfterDelete makes.
 */
package com.ixrera.ktalk

suspend fun KakaoViewModel.refreshScheduleCachesAfterImport() {
        messageCache.clearScheduleCaches()
    }
