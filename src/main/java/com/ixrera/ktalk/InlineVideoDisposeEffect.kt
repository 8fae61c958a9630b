/*
 * Stops the inline video and deletes its downloaded file when the effect is disposed; unlike the
 * audio version, it leaves the view state set.
 */
package com.ixrera.ktalk

import android.widget.VideoView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class InlineVideoDisposeEffect(
    private val videoViewState: MutableState<VideoView?>,
    private val downloadedState: MutableState<DownloadedAttachment?>,
) : DisposableEffectResult {
    override fun dispose() {
        videoViewState.value?.stopPlayback()
        downloadedState.value?.file?.delete()
    }
}
