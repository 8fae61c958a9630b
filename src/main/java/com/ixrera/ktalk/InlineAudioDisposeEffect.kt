/*
 * Tears down inline audio when the effect leaves composition: releases the player, clears its
 * state and deletes the downloaded file.
 */
package com.ixrera.ktalk

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class InlineAudioDisposeEffect(
    private val playerState: MutableState<MediaPlayer?>,
    private val downloadedState: MutableState<DownloadedAttachment?>,
) : DisposableEffectResult {
    override fun dispose() {
        // A release failure is swallowed so the state is still cleared and the file still deleted.
        runCatching {
            playerState.value?.release()
        }
        playerState.value = null
        downloadedState.value?.file?.delete()
    }
}
