/*
 * Clears the schedule caches held in the view model's message cache.
 */
package com.ixrera.ktalk

internal class KakaoViewModelUnlinkScheduleGoogleClear(
    private val viewModel: KakaoViewModel
) {
    suspend operator fun invoke() {
        viewModel.messageCache.clearScheduleCaches()
    }
}
