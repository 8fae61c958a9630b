/*
 * The open room: header, the older-messages control, the message list, a message's menu (reply,
 * react, forward, copy) and the composer with its emoji and sticker picker and attach button. A
 * room that may not send shows its reason instead of the composer.
 */
package com.ixrera.ktalk

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/**
 * Shows model.messages, which the model fills for the selected room: select, loadNewMessages,
 * loadOlderMessages and the send paths all replace this list.
 */
@Composable
internal fun ChatPane(model: KakaoViewModel, room: ChatRoom) {
    // Keyed on room.id, so a menu left open is discarded when another room is selected.
    var menuFor by remember(room.id) { mutableStateOf<ChatMessage?>(null) }
    val listState = rememberLazyListState()
    // Runs again when the room changes or the last message id changes, and jumps to the bottom.
    // Example: when loadOlderMessages prepends [x, y] to [a, b], the last id stays b, so the
    // effect does not run and the reader keeps their place.
    LaunchedEffect(room.id, model.messages.lastOrNull()?.id) {
        if (model.messages.isNotEmpty()) listState.scrollToItem(model.messages.size - 1)
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().background(headerBg).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(model.roomName(room), color = ink, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Shown only while olderCursor is non-null. The model sets it from page.nextCursor
            // only when page.hasMore is true.
            if (model.olderCursor != null) TextButton(onClick = { model.loadOlderMessages() }) { Text("이전 메시지 더 보기", color = linkColor) }
            // The member count appears only for rooms with three or more members.
            if (room.memberCount > 2) Text("${room.memberCount}명", color = muted)
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            // Keys are message ids. The model builds the list with distinctBy on id, so keys are
            // unique, and item state follows a message when older ones are prepended.
            items(model.messages, key = { it.id }) { message ->
                MessageBubble(model, room, message, onMenu = { menuFor = message })
            }
        }
        Composer(model, room)
    }
    // The dialog is placed outside the Column, so it overlays the whole pane rather than taking
    // room in the layout.
    menuFor?.let { message -> MessageMenu(model, message) { menuFor = null } }
}

@Composable
private fun MessageMenu(model: KakaoViewModel, message: ChatMessage, onClose: () -> Unit) {
    // mode starts as "menu". Closing the dialog removes it from composition, so each opening
    // starts at the main menu again.
    var mode by remember { mutableStateOf("menu") }
    val clipboard = LocalClipboardManager.current
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("닫기") } },
        title = { Text(message.text.take(40).ifBlank { "메시지" }) },
        text = {
            Column {
                // The dialog has three views in one body: "react" lists ReactionChoices, "forward"
                // lists rooms, and any other mode shows the main actions.
                when (mode) {
                    "react" -> ReactionChoices.forEach { choice ->
                        MenuLine(choice.label) { model.react(message, choice); onClose() }
                    }
                    "forward" -> ((model.roomState as? RoomState.Ready)?.rooms.orEmpty())
                        .filter { it.id != model.selectedRoom?.id }.forEach { target ->
                            MenuLine(model.roomName(target)) { model.forward(message, target); onClose() }
                        }
                    else -> {
                        MenuLine("답장") {
                            // The reply target keeps id, sender id and type, which sendText copies
                            // into the PendingSend. Sender name and text only feed the composer's
                            // preview.
                            model.replyTarget = ReplyTarget(message.id, message.senderId, message.type, message.senderName, message.text)
                            onClose()
                        }
                        // Switching mode keeps the dialog open and redraws its body with the
                        // reaction list.
                        MenuLine("반응") { mode = "react" }
                        // Forward and copy both work only on message.text, so they are offered
                        // only for messages whose text is not blank.
                        if (message.text.isNotBlank()) MenuLine("전달") { mode = "forward" }
                        if (message.text.isNotBlank()) MenuLine("복사") { clipboard.setText(AnnotatedString(message.text)); onClose() }
                    }
                }
            }
        },
    )
}

@Composable
private fun MenuLine(text: String, onClick: () -> Unit) {
    Text(text, color = ink, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp))
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Composer(model: KakaoViewModel, room: ChatRoom) {
    // The draft is keyed on room.id, so switching rooms starts an empty field. A TextFieldValue is
    // used so the cursor position can be set when an emoji is inserted.
    var text by remember(room.id) { mutableStateOf(TextFieldValue("")) }
    val pickerVisible = remember(room.id) { mutableStateOf(false) }
    val context = LocalContext.current
    // GetContent passes null when the user cancels the chooser, and then nothing is sent.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) model.sendPicked(context, uri)
    }
    Column(Modifier.fillMaxWidth().background(surfaceBg)) {
        model.replyTarget?.let { target ->
            Row(Modifier.fillMaxWidth().background(replyPreviewBg).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${target.sender}에게 답장: ${target.text}", color = ink, maxLines = 1, modifier = Modifier.weight(1f))
                TextButton(onClick = { model.replyTarget = null }) { Text("취소", color = muted) }
            }
        }
        // return@Column stops drawing the picker and input row. The reply preview above has
        // already been drawn, and it can still be cancelled.
        if (!room.sendAllowed) {
            Text(room.sendReason.ifBlank { "이 대화방은 발신이 허용되지 않습니다." }, color = warningText,
                modifier = Modifier.fillMaxWidth().background(warningBg).padding(12.dp))
            return@Column
        }
        // The emoji is appended at the end of the draft, with the cursor placed after it. Length
        // counts UTF-16 units: draft "hi" (2) plus a two-unit emoji puts the cursor at 4.
        if (pickerVisible.value) EmojiStickerPicker(model, pickerVisible) { text = TextFieldValue(text.text + it, TextRange(text.text.length + it.length)) }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Opening the picker asks the model for stickers; closing it does not.
            TextButton(onClick = {
                pickerVisible.value = !pickerVisible.value
                if (pickerVisible.value) model.loadStickers()
            }) { Text("이모티콘", color = ink) }
            TextButton(onClick = { picker.launch("*/*") }) { Text("첨부", color = ink) }
            OutlinedTextField(text, { text = it }, placeholder = { Text("메시지 입력") }, modifier = Modifier.weight(1f))
            // sendText ignores blank text. The field is cleared only when the text was not blank,
            // so an empty send leaves whitespace in place.
            Button(
                onClick = { model.sendText(text.text); if (text.text.isNotBlank()) text = TextFieldValue("") },
                colors = ButtonDefaults.buttonColors(containerColor = kakaoYellow, contentColor = kakaoInk),
                modifier = Modifier.padding(start = 8.dp),
            ) { Text("전송") }
        }
    }
}

@Composable
private fun EmojiStickerPicker(model: KakaoViewModel, visible: androidx.compose.runtime.MutableState<Boolean>, onEmoji: (String) -> Unit) {
    // Tabs 0 to EmojiGroups.size - 1 are emoji groups, and the index equal to EmojiGroups.size is
    // the sticker tab. With 8 groups, tab 8 shows stickers.
    var tab by remember { mutableIntStateOf(0) }
    Column(Modifier.fillMaxWidth().height(260.dp).background(surfaceBg)) {
        ScrollableTabRow(selectedTabIndex = tab, containerColor = surfaceBg) {
            EmojiGroups.forEachIndexed { index, group -> Tab(tab == index, { tab = index }, text = { Text(group.first, color = ink) }) }
            Tab(tab == EmojiGroups.size, { tab = EmojiGroups.size }, text = { Text("스티커", color = ink) })
        }
        if (tab < EmojiGroups.size) {
            val emojis = EmojiGroups[tab].second
            LazyVerticalGrid(GridCells.Adaptive(44.dp)) {
                items(emojis.size) { index ->
                    val emoji = emojis[index]
                    Box(Modifier.clickable { onEmoji(emoji) }.padding(6.dp), contentAlignment = Alignment.Center) { Text(emoji) }
                }
            }
        } else {
            val readiness = model.stickerReadiness
            // Sending counts as ready unless readiness reports ready = false. A null readiness,
            // which select resets and loadStickers fills later, also counts as ready.
            val ready = readiness?.ready != false
            if (!ready) Text(
                "이모티콘을 보낼 수 없습니다: ${readiness?.error ?: "발신 기기가 준비되지 않았습니다."}",
                color = warningText, modifier = Modifier.fillMaxWidth().background(warningBg).padding(8.dp),
            )
            // Refresh passes force = true, so the model calls fetchStickers(true) instead of
            // StickerListLoader.
            Row { TextButton(onClick = { model.loadStickers(force = true) }) { Text("새로고침", color = linkColor) } }
            // When not ready, tapping a sticker shows the readiness error (or a fixed text) as the
            // model notice instead of sending.
            val onSend: (KakaoSticker) -> Unit = { sticker ->
                if (ready) model.sendSticker(sticker) else model.notice = readiness?.error ?: "발신 기기가 준비되지 않았습니다."
            }
            // The grid is given sortedStickers(), so favourites come first.
            LazyVerticalGrid(GridCells.Adaptive(88.dp), content = StickerGridContent(model.sortedStickers(), model, onSend, visible))
        }
    }
}
