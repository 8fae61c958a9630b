/*
 * One message bubble: the sender's avatar and name in group rooms, the reply preview, the text,
 * inline images and emoticons (a tap opens the lightbox), inline audio and video, a file row that
 * opens the attachment, and the reactions (mine in the reactionMine colours). A long press opens
 * the message's menu. The lightbox pages through a message's images and saves one to the gallery.
 */
package com.ixrera.ktalk

import android.media.MediaPlayer
import android.widget.VideoView
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lays out one message. Outbound messages sit on the right with the yellow bubble and inbound ones
 * on the left. Avatar and sender name appear only for inbound messages in group rooms. Under the
 * bubble come the reaction chips and then the time. onMenu is passed straight to the bubble's long
 * press.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageBubble(model: KakaoViewModel, room: ChatRoom, message: ChatMessage, onMenu: () -> Unit) {
    val outbound = message.direction == "outbound"
    // A room counts as a group when it has more than two members or its type is "group". For
    // example, a two-member room of any other type shows no avatars or names.
    val group = room.memberCount > 2 || room.type == "group"
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = if (outbound) Arrangement.End else Arrangement.Start,
    ) {
        // The avatar slot is skipped when senderId is blank, because the lookup and the palette
        // colour both key on it.
        if (group && !outbound && message.senderId.isNotBlank()) {
            // Keyed on senderId, so the lookup runs again only when the sender changes. The state
            // starts at null, so LetterOrPhoto draws the letter until the image arrives. It stays
            // on the letter if the lookup returns null.
            val avatar by produceState<ImageBitmap?>(null, message.senderId) {
                value = withContext(Dispatchers.IO) { participantAvatarImage(model, message.senderId) }
            }
            Box(Modifier.padding(end = 6.dp)) { LetterOrPhoto(avatar, message.senderName, message.senderId, 32) }
        }
        Column(horizontalAlignment = if (outbound) Alignment.End else Alignment.Start) {
            if (group && !outbound && message.senderName.isNotBlank()) {
                Text(message.senderName, color = muted, style = MaterialTheme.typography.labelSmall)
            }
            Column(
                Modifier.widthIn(max = 420.dp).clip(RoundedCornerShape(12.dp))
                    .background(if (outbound) kakaoYellow else bubbleIn)
                    .combinedClickable(onClick = {}, onLongClick = onMenu)
                    .padding(10.dp),
            ) {
                // The quoted message is drawn above the media and text and cut to two lines. Its
                // text colour follows the bubble side so it stays readable on yellow.
                message.reply?.let { reply ->
                    Column(Modifier.fillMaxWidth().background(replyPreviewBg).padding(6.dp)) {
                        Text(reply.sender, color = muted, style = MaterialTheme.typography.labelSmall)
                        Text(reply.text, color = if (outbound) kakaoInk else ink, maxLines = 2, style = MaterialTheme.typography.bodySmall)
                    }
                }
                MessageMedia(model, message)
                if (message.text.isNotBlank()) Text(message.text, color = if (outbound) kakaoInk else ink)
            }
            // Reactions sit outside the bubble, each as "label count". Chips flagged isMine get
            // the mine colours plus a 1dp border in the same 10dp rounded shape.
            if (message.reactions.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(top = 2.dp)) {
                message.reactions.forEach { reaction ->
                    Text(
                        "${reaction.label} ${reaction.count}",
                        color = if (reaction.isMine) reactionMineText else reactionText,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.clip(RoundedCornerShape(10.dp))
                            .background(if (reaction.isMine) reactionMineBg else surfaceBg)
                            .then(if (reaction.isMine) Modifier.border(1.dp, reactionMineBorder, RoundedCornerShape(10.dp)) else Modifier)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
            }
            Text(roomTime(message.createdAt), color = muted, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Picks one media view per message. The branches are tried in order, so the first match wins. For
 * example, an emoticon carrying attachments shows only the emoticon at 120dp.
 */
@Composable
private fun MessageMedia(model: KakaoViewModel, message: ChatMessage) {
    val mime = message.attachment.mime
    when {
        message.emoticonSha256.isNotBlank() || message.emoticonPath.isNotBlank() -> InlineImage(model, message, 0, 120)
        message.attachments.isEmpty() -> Unit
        // A message is shown as images when its attachment's mime starts with image/ or its kind
        // is "photo". At most the first four images are drawn. With three or more attachments each
        // tile is 96dp, otherwise 160dp. For example, two photos give two 160dp tiles and six
        // photos give four 96dp tiles.
        mime.startsWith("image/") || message.kind == "photo" -> Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            message.attachments.indices.take(4).forEach { index -> InlineImage(model, message, index, if (message.attachments.size > 2) 96 else 160) }
        }
        mime.startsWith("audio/") -> InlineAudio(model, message)
        mime.startsWith("video/") -> InlineVideo(model, message)
        else -> {
            val context = LocalContext.current
            // The size is rounded up to whole KB: 1 byte shows 1KB, 1024 bytes 1KB, 1025 bytes
            // 2KB, and 0 bytes 0KB. A blank name falls back to "파일".
            Text(
                "첨부 ${message.attachment.name.ifBlank { "파일" }} (${(message.attachment.bytes + 1023) / 1024}KB) 열기",
                color = linkColor,
                modifier = Modifier.clickable(enabled = !model.busy) { model.openAttachment(context, message) }.padding(vertical = 4.dp),
            )
        }
    }
}

@Composable
private fun InlineImage(model: KakaoViewModel, message: ChatMessage, index: Int, sizeDp: Int) {
    // Keyed on message id and index, and loaded off the main thread. The placeholder text shows
    // while the value is null.
    val image by produceState<ImageBitmap?>(null, message.id, index) {
        value = withContext(Dispatchers.IO) { loadInlineMessageImage(model, message, index) }
    }
    Box(
        Modifier.size(sizeDp.dp).clip(RoundedCornerShape(8.dp)).background(mediaPlaceholderBg)
            .clickable { model.lightbox = LightboxState(message, index, message.attachments.size.coerceAtLeast(1)) },
        contentAlignment = Alignment.Center,
    ) {
        image?.let { Image(it, "사진", Modifier.size(sizeDp.dp)) } ?: Text("사진", color = muted)
    }
}

@Composable
private fun InlineAudio(model: KakaoViewModel, message: ChatMessage) {
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val playing = remember { mutableStateOf(false) }
    val downloaded = remember { mutableStateOf<DownloadedAttachment?>(null) }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on message.id, so the player and downloaded states reach the dispose effect when this
    // bubble leaves composition or shows another message.
    DisposableEffect(message.id) { InlineAudioDisposeEffect(player, downloaded) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Canvas(Modifier.size(24.dp)) { InlineAudioWaveform(this) }
        // Three cases, in order. An existing player that is playing is paused. An existing paused
        // player is resumed. Otherwise playInlineAudio is launched with the states to fill. The
        // button is disabled whenever loading.value is true.
        TextButton(enabled = !loading.value, onClick = {
            val current = player.value
            when {
                current != null && playing.value -> { current.pause(); playing.value = false }
                current != null -> { current.start(); playing.value = true }
                else -> scope.launch { playInlineAudio(model, message, loading, error, playing, downloaded, player) }
            }
        }) { Text(if (loading.value) "불러오는 중…" else if (playing.value) "일시정지" else "음성 재생", color = linkColor) }
    }
    error.value?.let { Text(it, color = errorColor) }
}

@Composable
private fun InlineVideo(model: KakaoViewModel, message: ChatMessage) {
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val downloaded = remember { mutableStateOf<DownloadedAttachment?>(null) }
    val videoView = remember { mutableStateOf<VideoView?>(null) }
    val scope = rememberCoroutineScope()
    // The view and downloaded states go to the dispose effect, keyed on message.id like the audio
    // player.
    DisposableEffect(message.id) { InlineVideoDisposeEffect(videoView, downloaded) }
    val file = downloaded.value?.file
    // The play button shows until downloaded.value holds a file. After that a 320 by 180 dp
    // VideoView takes its place.
    if (file == null) {
        TextButton(enabled = !loading.value, onClick = { scope.launch { prepareInlineVideo(model, message, loading, error, downloaded) } }) {
            Text(if (loading.value) "불러오는 중…" else "동영상 재생", color = linkColor)
        }
    } else {
        AndroidView(
            factory = { context -> VideoView(context).also { view -> videoView.value = view; view.setVideoPath(file.absolutePath); view.start() } },
            modifier = Modifier.size(320.dp, 180.dp),
        )
    }
    error.value?.let { Text(it, color = errorColor) }
}

/**
 * The lightbox dialog pages through one message's images and can save the shown one. Dismissing it
 * or pressing 닫기 clears model.lightbox.
 */
@Composable
internal fun Lightbox(model: KakaoViewModel, state: LightboxState) {
    // Keyed on state, so opening a new lightbox resets the page to its startIndex.
    var index by remember(state) { mutableIntStateOf(state.startIndex) }
    // Reloads when the message or the page changes. Until the new load sets the value, bytes still
    // holds the previous page. A failed load sets it to null, and the box then shows the loading
    // text.
    val bytes by produceState<ByteArray?>(null, state.message.id, index) {
        value = runCatching { model.loadMessageImage(state.message, index) }.getOrNull()
    }
    Dialog(onDismissRequest = { model.lightbox = null }) {
        Column(Modifier.background(surfaceBg).padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(480.dp, 360.dp).background(mediaPlaceholderBg), contentAlignment = Alignment.Center) {
                // Decoding is remembered per byte array, so recomposition does not decode the same
                // image again.
                val image = remember(bytes) { bytes?.let(::decodeImage) }
                if (image != null) Image(image.asImageBitmap(), "사진 ${index + 1}")
                else Text("불러오는 중…", color = muted)
            }
            Text("${index + 1} / ${state.count}", color = muted)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The buttons keep the index inside 0 until count - 1. For example, with count 3
                // the previous button is disabled on page 0 and the next button on page 2.
                TextButton(enabled = index > 0, onClick = { index -= 1 }) { Text("이전") }
                TextButton(enabled = index < state.count - 1, onClick = { index += 1 }) { Text("다음") }
                // Saving is enabled only once bytes are present, and it passes the bytes currently
                // held to saveImage.
                TextButton(enabled = bytes != null, onClick = { bytes?.let(model::saveImage) }) { Text("저장", fontWeight = FontWeight.Bold) }
                TextButton(onClick = { model.lightbox = null }) { Text("닫기") }
            }
        }
    }
}
