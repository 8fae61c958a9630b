/*
 * The room list: a loading line, the failed state's message with a retry, or one row per room
 * with its avatar (the cached or fetched photo, else a letter on an AvatarPalette colour), name or
 * alias, preview, time and unread count. A row's menu sets an alias and mutes the room's
 * notifications.
 */
package com.ixrera.ktalk

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun RoomListPane(model: KakaoViewModel, modifier: Modifier) {
    Box(modifier) {
        when (val state = model.roomState) {
            RoomState.Loading -> Text("대화 목록을 불러오는 중…", color = muted, modifier = Modifier.padding(16.dp))
            is RoomState.Failed -> Column(Modifier.padding(16.dp)) {
                Text(state.message, color = errorColor)
                TextButton(onClick = { model.refresh() }) { Text("다시 시도", color = linkColor) }
            }
            is RoomState.Ready -> LazyColumn {
                // Rows are keyed by room id, so each row's menu and alias dialog state stays with
                // its room when the list reorders.
                items(state.rooms, key = { it.id }) { room -> RoomRow(model, room) }
            }
        }
    }
}

@Composable
private fun RoomRow(model: KakaoViewModel, room: ChatRoom) {
    var menu by remember { mutableStateOf(false) }
    var aliasDialog by remember { mutableStateOf(false) }
    // The count drives the yellow badge below, which is shown only when it is above zero.
    val unread = model.roomMarks.let { model.unreadCount(room) }
    Row(
        Modifier.fillMaxWidth()
            .background(if (model.selectedRoom?.id == room.id) selectedRoomBg else surfaceBg)
            .clickable { model.searchOpen = false; model.scheduleOpen = false; model.select(room) }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RoomAvatar(model, room)
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(model.roomName(room), color = ink, fontWeight = FontWeight.SemiBold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Text(roomTime(room.previewAt), color = muted, style = MaterialTheme.typography.labelSmall)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(room.preview, color = muted, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                // The 무음 mark and the menu's toggle label both read isMuted(room), so they change
                // together after toggleMute.
                if (model.isMuted(room)) Text("무음", color = muted, style = MaterialTheme.typography.labelSmall)
                if (unread > 0) Text(
                    "$unread", color = kakaoInk, style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(start = 4.dp).clip(CircleShape).background(kakaoYellow).padding(horizontal = 6.dp),
                )
            }
        }
        Box {
            TextButton(onClick = { menu = true }) { Text("⋮", color = muted) }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(text = { Text("별칭 설정") }, onClick = { menu = false; aliasDialog = true })
                DropdownMenuItem(
                    text = { Text(if (model.isMuted(room)) "알림 켜기" else "알림 끄기") },
                    onClick = { menu = false; model.toggleMute(room) },
                )
            }
        }
    }
    if (aliasDialog) {
        // The field starts with roomName(room) only when that differs from room.name, and
        // otherwise starts empty. This remember sits inside the if, so it is dropped when the
        // dialog closes and computed again on the next open.
        var alias by remember { mutableStateOf(model.roomName(room).takeIf { it != room.name }.orEmpty()) }
        AlertDialog(
            onDismissRequest = { aliasDialog = false },
            title = { Text("대화방 별칭") },
            text = { OutlinedTextField(alias, { alias = it }, label = { Text("별칭") }, singleLine = true) },
            confirmButton = { TextButton(onClick = { model.setRoomAlias(room, alias); aliasDialog = false }) { Text("저장") } },
            dismissButton = { TextButton(onClick = { aliasDialog = false }) { Text("취소") } },
        )
    }
}

@Composable
private fun RoomAvatar(model: KakaoViewModel, room: ChatRoom) {
    // Keyed on the room id, avatarKind and peerId, so the photo is fetched again when any of them
    // changes. It stays null when roomPhoto returns null or the bytes do not decode, and then the
    // letter is shown.
    val photo by produceState<ImageBitmap?>(null, room.id, room.avatarKind, room.peerId) {
        value = withContext(Dispatchers.IO) { model.roomPhoto(room)?.let(::decodeImage)?.asImageBitmap() }
    }
    LetterOrPhoto(photo, model.roomName(room), room.id, 44)
}

/** A round photo, or the name's first letter on a palette colour picked by the id. */
@Composable
internal fun LetterOrPhoto(photo: ImageBitmap?, name: String, id: String, sizeDp: Int) {
    Box(
        Modifier.size(sizeDp.dp).clip(CircleShape).background(AvatarPalette[abs(id.hashCode() % AvatarPalette.size)]),
        contentAlignment = Alignment.Center,
    ) {
        // The photo is cropped to fill the circle. Without a photo the name's first character is
        // drawn, and an empty name draws no letter.
        if (photo != null) Image(photo, name, Modifier.size(sizeDp.dp), contentScale = ContentScale.Crop)
        else Text(name.take(1), color = kakaoInk, fontWeight = FontWeight.Bold)
    }
}
