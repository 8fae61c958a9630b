/*
 * Downloads a message's audio, prepares a player for it off the main thread, then starts it,
 * reporting progress through the caller's loading, error and playing states. The matching dispose
 * effect later releases the player and deletes the file stored here.
 */
package com.ixrera.ktalk

import android.media.AudioAttributes
import android.media.MediaPlayer

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun playInlineAudio(
    model: KakaoViewModel,
    message: ChatMessage,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    playingState: MutableState<Boolean>,
    downloadedState: MutableState<DownloadedAttachment?>,
    playerState: MutableState<MediaPlayer?>,
) {
    loadingState.value = true
    errorState.value = null
    try {
        val media = model.downloadAttachmentForPlayback(message)
        // Preparing the player blocks, so it runs off the main thread.
        val newPlayer = withContext(Dispatchers.IO) {
            MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                // Neither state is set yet, so a file that cannot be prepared is released and
                // deleted here.
                runCatching {
                    setDataSource(media.file.absolutePath)
                    prepare()
                }.onFailure { release(); media.file.delete() }.getOrThrow()
            }
        }
        // On completion the player rewinds to the start, so the next start replays from the
        // beginning.
        newPlayer.setOnCompletionListener {
            playingState.value = false
            runCatching { it.seekTo(0) }
        }
        // These states are set only after preparation succeeds, so a failed download or prepare
        // sets neither.
        downloadedState.value = media
        playerState.value = newPlayer
        newPlayer.start()
        playingState.value = true
    } catch (e: Exception) {
        // Any failure, whether in download or prepare, shows its message or a fixed fallback.
        errorState.value = e.message ?: "음성을 재생하지 못했습니다."
    } finally {
        loadingState.value = false
    }
}
