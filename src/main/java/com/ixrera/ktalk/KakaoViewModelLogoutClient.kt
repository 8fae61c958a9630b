/*
 * Logs out through the client; no local state is touched here.
 */
package com.ixrera.ktalk

internal suspend fun KakaoViewModel.logoutClient() {
    client.logout()
}
