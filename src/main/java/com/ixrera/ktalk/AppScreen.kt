/*
 * The activity's content: the pairing screen while no device token is stored, otherwise the
 * tablet layout of a top bar, the notice line, the room list and, beside it, the open room, the
 * search or the schedule pane, with the lightbox over them. Colours come from Theme.kt's getters,
 * so the dark toggle recolours every screen.
 */
package com.ixrera.ktalk

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Root of the UI. The colour scheme follows AppTheme.dark, and the pairing screen stays up until
 * model.authenticated turns true. pair sets that flag to true and logout sets it back to false.
 */
@Composable
fun AppScreen(model: KakaoViewModel) {
    MaterialTheme(colorScheme = if (AppTheme.dark) darkColorScheme() else lightColorScheme()) {
        Surface(Modifier.fillMaxSize(), color = canvas) {
            if (!model.authenticated) {
                PairingScreen(model)
            } else {
                Column(Modifier.fillMaxSize()) {
                    UpdateBanner(model)
                    TopBar(model)
                    // Only one notice is shown at a time. A newer model.notice replaces the
                    // current text, and 닫기 sets it to null, which removes the bar.
                    model.notice?.let { NoticeBar(it) { model.notice = null } }
                    Row(Modifier.fillMaxSize()) {
                        // The room list is fixed at 340dp. The Box beside it takes the rest of the
                        // row's width through weight(1f).
                        RoomListPane(model, Modifier.width(340.dp).fillMaxHeight().background(surfaceBg))
                        Box(Modifier.weight(1f).fillMaxHeight().background(chatBg)) {
                            // The checks run in order: search wins over schedule, and schedule
                            // wins over the open room. TopBar keeps at most one of searchOpen and
                            // scheduleOpen true, and selectedRoom is untouched by either, so
                            // closing both brings the same chat back.
                            when {
                                model.searchOpen -> SearchPane(model)
                                model.scheduleOpen -> SchedulePane(model)
                                model.selectedRoom != null -> ChatPane(model, model.selectedRoom!!)
                                else -> Box(Modifier.fillMaxSize().background(emptyBg)) {
                                    Text("대화방을 선택해 주세요.", color = muted, modifier = Modifier.align(Alignment.Center))
                                }
                            }
                        }
                    }
                }
                // The lightbox is drawn after the Column inside the same Surface, so it lies on
                // top of the whole layout. It exists only in the authenticated branch.
                model.lightbox?.let { Lightbox(model, it) }
            }
        }
    }
}

/**
 * The banner shows whenever availableRelease is set. 나중에 only clears that field, so a later
 * checkForUpdate run can bring the banner back.
 */
@Composable
private fun UpdateBanner(model: KakaoViewModel) {
    // LaunchedEffect(Unit) runs once each time the banner enters composition. Logging out removes
    // it, so every login starts a new update check.
    LaunchedEffect(Unit) { model.checkForUpdate() }
    model.availableRelease?.let { release ->
        Row(Modifier.fillMaxWidth().background(approvalBg).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("새 버전 ${release.versionName}을(를) 설치할 수 있습니다.", color = ink, modifier = Modifier.weight(1f))
            // acceptUpdate clears availableRelease itself, which hides this row, and reports
            // progress through updateMessage, shown just below.
            TextButton(onClick = { model.acceptUpdate() }) { Text("업데이트", color = linkColor) }
            TextButton(onClick = { model.availableRelease = null }) { Text("나중에", color = muted) }
        }
    }
    // The update result uses its own NoticeBar, so it can appear together with a room notice from
    // model.notice.
    model.updateMessage?.let { NoticeBar(it) { model.updateMessage = null } }
}

@Composable
private fun TopBar(model: KakaoViewModel) {
    Row(
        Modifier.fillMaxWidth().background(headerBg).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) on the title pushes every button to the right edge.
        Text("OSCH 톡", color = ink, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        if (!model.serverOnline) Text("오프라인", color = warningText, modifier = Modifier.padding(end = 8.dp))
        // Each toggle flips its own pane and closes the other, so the right side never needs to
        // pick between two open panes.
        TextButton(onClick = { model.searchOpen = !model.searchOpen; model.scheduleOpen = false }) { Text("검색", color = ink) }
        TextButton(onClick = { model.scheduleOpen = !model.scheduleOpen; model.searchOpen = false }) { Text("일정", color = ink) }
        TextButton(onClick = { AppTheme.dark = !AppTheme.dark }) { Text(if (AppTheme.dark) "라이트 모드" else "다크 모드", color = ink) }
        // Logout is disabled while busy is set. pair, logout, loadOlderMessages and openAttachment
        // all set busy.
        TextButton(onClick = { model.logout() }, enabled = !model.busy) { Text("로그아웃", color = errorColor) }
    }
}

/**
 * Internal so other screens can reuse the same dismissible warning strip. The caller decides what
 * dismissing clears.
 */
@Composable
internal fun NoticeBar(text: String, onDismiss: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(warningBg).padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = warningText, modifier = Modifier.weight(1f))
        TextButton(onClick = onDismiss) { Text("닫기", color = warningText) }
    }
}

@Composable
private fun PairingScreen(model: KakaoViewModel) {
    // The device name defaults to Build.MODEL, falling back to a fixed name when the model is
    // blank. remember keeps the user's edits across recompositions.
    var deviceName by remember { mutableStateOf(Build.MODEL.orEmpty().ifBlank { "OSCH 태블릿" }) }
    var payload by remember { mutableStateOf("") }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(480.dp).background(surfaceBg).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("OSCH 연결", color = ink, style = MaterialTheme.typography.headlineSmall)
            Text("OSCH 페이지의 연결 QR 내용을 붙여 넣거나, 승인 요청을 보내 주세요.", color = muted)
            OutlinedTextField(deviceName, { deviceName = it }, label = { Text("기기 이름") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(payload, { payload = it }, label = { Text("연결 QR 내용") }, modifier = Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The payload and name are trimmed before pair is called. The button stays
                // disabled while pair holds busy, which lasts until the claim succeeds or fails.
                Button(
                    onClick = { model.pair(payload.trim(), deviceName.trim()) },
                    enabled = !model.busy,
                    colors = ButtonDefaults.buttonColors(containerColor = kakaoYellow, contentColor = kakaoInk),
                ) { Text("연결") }
                // Only enabled while model.approval is null, so once a request exists this screen
                // cannot start another one.
                OutlinedButton(onClick = { model.requestApproval(deviceName.trim()) }, enabled = model.approval == null) {
                    Text("승인 요청", color = ink)
                }
            }
            // The approval code shown here is the one from the created request. approvalMessage
            // appears under it when set.
            model.approval?.let { approval ->
                Column(Modifier.fillMaxWidth().background(approvalBg).padding(12.dp)) {
                    Text("승인 코드 ${approval.code}", color = ink, fontWeight = FontWeight.Bold)
                    model.approvalMessage?.let { Text(it, color = muted) }
                }
            }
            // pair and requestApproval both clear approvalError when they start, so this shows the
            // latest failure of either.
            model.approvalError?.let { Text(it, color = errorColor) }
        }
    }
}
