/*
 * Message search: a query over all rooms or the open room only, with the loading, error and
 * no-results states, and the results drawn by MessageSearchResults.
 */
package com.ixrera.ktalk

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Runs a search either over all rooms or over the open room only, and shows the state line and the
 * result list.
 */
@Composable
internal fun SearchPane(model: KakaoViewModel) {
    // The field starts from the model's last query. Later changes to that query do not update the
    // field, because remember ignores them.
    var query by remember { mutableStateOf(model.messageSearchQuery) }
    var roomOnly by remember { mutableStateOf(false) }
    val room = model.selectedRoom
    Column(Modifier.fillMaxSize().background(surfaceBg).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(query, { query = it }, placeholder = { Text("대화 검색") }, singleLine = true,
                modifier = Modifier.weight(1f).background(searchBg))
            // A room id is passed only when a room is open and the box is checked. Otherwise null
            // is passed, so the search covers all rooms.
            Button(onClick = { model.searchMessages(query, room?.id?.takeIf { roomOnly }) }, modifier = Modifier.padding(start = 8.dp)) {
                Text("검색")
            }
        }
        // The checkbox appears only while a room is open. If roomOnly stays true after the room
        // closes, it has no effect, because room is null.
        if (room != null) Row(Modifier.clickable { roomOnly = !roomOnly }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(roomOnly, { roomOnly = it })
            Text("${model.roomName(room)}에서만 검색", color = ink)
        }
        when {
            // An error takes precedence. The loading text shows only before any results arrive, so
            // loading more pages keeps the list visible. The no-results check uses the submitted
            // query, not the field text.
            model.messageSearchError != null -> Text(model.messageSearchError!!, color = errorColor)
            model.messageSearchLoading && model.messageSearchResults.isEmpty() -> Text("검색 중…", color = muted)
            model.messageSearchQuery.isNotBlank() && model.messageSearchResults.isEmpty() -> Text("검색 결과가 없습니다.", color = muted)
        }
        // The list is always drawn, and its content comes from MessageSearchResults(model).
        LazyColumn(Modifier.fillMaxWidth(), content = MessageSearchResults(model))
    }
}
