/*
 * Downloads a message's video and stores it for the view to play, raising the loading flag around
 * the work.
 */
package com.ixrera.ktalk

import androidx.compose.runtime.MutableState

internal suspend fun prepareInlineVideo(
    model: KakaoViewModel,
    message: ChatMessage,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    downloadedState: MutableState<DownloadedAttachment?>,
) {
    loadingState.value = true
    errorState.value = null
    try {
        val attachment = model.downloadAttachmentForPlayback(message)
        // Only a successful download sets this state; a failure instead sets the error to the
        // exception message or a fixed fallback.
        downloadedState.value = attachment
    } catch (e: Exception) {
        errorState.value = e.message ?: "동영상을 불러오지 못했습니다."
    } finally {
        loadingState.value = false
    }
}
