/*
 * The schedule editor dialog for a new or an existing schedule. Its state starts from the
 * *Initial objects; dates are typed as yyyy-MM-dd and times as HH:mm in the chosen time zone.
 * 저장 runs saveSchedule, 삭제 asks first and runs DeleteScheduleAction, and an existing schedule
 * can be synced to a writable Google calendar or unlinked from it.
 */
package com.ixrera.ktalk

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * A linkedMapOf keeps insertion order, so the dropdown lists the choices in this order. Its keys
 * are the recurrence strings stored in the draft.
 */
private val recurrenceLabels = linkedMapOf("none" to "반복 안 함", "daily" to "매일", "weekly" to "매주", "monthly" to "매월", "yearly" to "매년")
/**
 * The keys are minutes before the start: null means no reminder and 1440 is 24 × 60, one day. The
 * null key lets reminderLabels[reminderMinutes] label a schedule that has no reminder.
 */
private val reminderLabels = linkedMapOf<Int?, String>(null to "알림 없음", 0 to "시작 시각", 10 to "10분 전", 30 to "30분 전", 60 to "1시간 전", 1440 to "하루 전")

@Composable
internal fun ScheduleEditor(model: KakaoViewModel, item: OschSchedule?, day: LocalDate, onClose: () -> Unit) {
    // A new schedule defaults to Asia/Seoul. An existing one keeps its stored zone id.
    val timeZoneId = remember { mutableStateOf(item?.timeZone ?: "Asia/Seoul") }
    // zone is read again on each recomposition from the chosen id. The date and time fields are
    // remembered only once, though, so picking another zone keeps the typed wall-clock values and
    // save reads them in the new zone.
    val zone = scheduleZone(timeZoneId.value)
    val start = item?.let { Instant.parse(it.startAt).atZone(zone) }
    // An endAt that does not parse leaves end null, so the end fields fall back to the defaults.
    val end = item?.endAt?.let { runCatching { Instant.parse(it).atZone(zone) }.getOrNull() }
    var title by remember { mutableStateOf(item?.title.orEmpty()) }
    // For a new schedule the dates default to the given day and the times to 09:00 and 10:00.
    var startDate by remember { mutableStateOf(start?.toLocalDate()?.toString() ?: day.toString()) }
    var startTime by remember { mutableStateOf(start?.toLocalTime()?.format(hhmm) ?: "09:00") }
    var endDate by remember { mutableStateOf(end?.toLocalDate()?.toString() ?: day.toString()) }
    var endTime by remember { mutableStateOf(end?.toLocalTime()?.format(hhmm) ?: "10:00") }
    var allDay by remember { mutableStateOf(item?.allDay ?: false) }
    var recurrence by remember { mutableStateOf(item?.recurrence ?: "none") }
    var recurrenceUntil by remember { mutableStateOf(item?.recurrenceUntil.orEmpty()) }
    var reminderMinutes by remember { mutableStateOf(item?.reminderMinutes) }
    var location by remember { mutableStateOf(item?.location.orEmpty()) }
    var description by remember { mutableStateOf(item?.description.orEmpty()) }
    var localError by remember { mutableStateOf<String?>(null) }
    // Each holder's value is read and written by the dialogs below. saving disables both save and
    // delete while a request runs.
    val saving = remember { SavingInitial() }
    val confirmDelete = remember { ConfirmDeleteInitial() }
    val deleteGoogleToo = remember { DeleteGoogleTooInitial() }
    val recurrenceMenu = remember { RecurrenceMenuInitial() }
    val reminderMenu = remember { ReminderMenuInitial() }
    val showTimeZonePicker = remember { ShowTimeZonePickerInitial() }
    val googleMenu = remember { GoogleCalendarMenuInitial() }
    val googleSyncError = remember { GoogleSyncErrorInitial() }
    // linked is the schedule the Google controls act on. It starts as item and is replaced by the
    // updated schedule after a sync or unlink. It is null for a new schedule, so those controls
    // appear only when editing.
    var linked by remember { mutableStateOf(item) }

    // Validates the typed text, builds zoned start and end times, and hands a draft to
    // submitSchedule. Any format error sets localError and returns before saving starts.
    fun save() {
        val startDay = NullableLocalDateParser(startDate)
        val endDay = NullableLocalDateParser(endDate)
        val times = runCatching { LocalTime.parse(startTime) to LocalTime.parse(endTime) }.getOrNull()
        // Times are required only when allDay is off. For example, an all-day entry with the time
        // "9시" still passes.
        if (startDay == null || endDay == null || (!allDay && times == null)) {
            localError = "날짜는 yyyy-MM-dd, 시간은 HH:mm 형식으로 입력해 주세요."
            return
        }
        // A blank or whitespace-only end date means no end. Hiding the field by choosing 반복 안 함
        // does not clear it, so a value typed earlier is still checked and sent.
        val until = recurrenceUntil.trim().takeIf { it.isNotEmpty() }
        if (until != null && NullableLocalDateParser(until) == null) {
            localError = "반복 종료일을 yyyy-MM-dd 형식으로 입력해 주세요."
            return
        }
        // All-day spans run from the start date's midnight to the midnight after the end date in
        // the chosen zone. For example, start and end both on day D give D 00:00 to D+1 00:00. The
        // !! is reached only when allDay is off, which the check above ensured means times is
        // non-null.
        val startAt = if (allDay) startDay.atStartOfDay(zone) else startDay.atTime(times!!.first).atZone(zone)
        val endAt = if (allDay) endDay.plusDays(1).atStartOfDay(zone) else endDay.atTime(times!!.second).atZone(zone)
        localError = null
        saving.value = true
        // An edit keeps the item's id and a new schedule gets a random UUID. Both instants are
        // sent as UTC ISO strings through Instant.toString, with the zone id sent alongside.
        val draft = OschScheduleDraft(
            id = item?.id ?: UUID.randomUUID().toString(), title = title, startAt = startAt.toInstant().toString(),
            endAt = endAt.toInstant().toString(), timeZone = timeZoneId.value, allDay = allDay, recurrence = recurrence,
            recurrenceUntil = until, reminderMinutes = reminderMinutes, location = location, description = description,
            isNew = item == null,
        )
        // saving is reset whatever the outcome. The dialog closes only when a saved schedule comes
        // back. Otherwise it stays open and schedulesError shows below the fields.
        model.submitSchedule(draft) { saved -> saving.value = false; if (saved != null) onClose() }
    }

    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(if (item == null) "새 일정" else "일정 편집") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(title, { title = it }, label = { Text("제목") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Row {
                    OutlinedTextField(startDate, { startDate = it }, label = { Text("시작일") }, singleLine = true, modifier = Modifier.weight(1f))
                    if (!allDay) OutlinedTextField(startTime, { startTime = it }, label = { Text("시작 시각") }, singleLine = true, modifier = Modifier.weight(1f))
                }
                Row {
                    OutlinedTextField(endDate, { endDate = it }, label = { Text("종료일") }, singleLine = true, modifier = Modifier.weight(1f))
                    if (!allDay) OutlinedTextField(endTime, { endTime = it }, label = { Text("종료 시각") }, singleLine = true, modifier = Modifier.weight(1f))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(allDay, { allDay = it })
                    Text("종일", color = ink)
                }
                TextButton(onClick = { showTimeZonePicker.value = true }) { Text("시간대: ${scheduleZoneLabel(timeZoneId.value)}") }
                Box {
                    TextButton(onClick = { recurrenceMenu.value = true }) { Text("반복: ${recurrenceLabels[recurrence]}") }
                    DropdownMenu(recurrenceMenu.value, { recurrenceMenu.value = false }) {
                        recurrenceLabels.forEach { (key, label) ->
                            DropdownMenuItem(text = { Text(label) }, onClick = { recurrence = key; recurrenceMenu.value = false })
                        }
                    }
                }
                // The end-date field is shown only when something other than none is selected.
                if (recurrence != "none") OutlinedTextField(recurrenceUntil, { recurrenceUntil = it }, label = { Text("반복 종료일") }, singleLine = true)
                Box {
                    TextButton(onClick = { reminderMenu.value = true }) { Text("알림: ${reminderLabels[reminderMinutes]}") }
                    DropdownMenu(reminderMenu.value, { reminderMenu.value = false }) {
                        reminderLabels.forEach { (key, label) ->
                            DropdownMenuItem(text = { Text(label) }, onClick = { reminderMinutes = key; reminderMenu.value = false })
                        }
                    }
                }
                OutlinedTextField(location, { location = it }, label = { Text("장소") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(description, { description = it }, label = { Text("메모") }, modifier = Modifier.fillMaxWidth())
                // Changes from the Google controls go into linked, so the controls switch between
                // sync and unlink without reopening the editor.
                linked?.let { current -> GoogleLinkControls(model, current, googleMenu, googleSyncError) { linked = it } }
                localError?.let { Text(it, color = errorColor) }
                model.schedulesError?.let { Text(it, color = errorColor) }
            }
        },
        confirmButton = { TextButton(onClick = ::save, enabled = !saving.value) { Text("저장") } },
        dismissButton = {
            Row {
                // Delete appears only for an existing schedule and shares the saving flag with the
                // save button.
                if (item != null) TextButton(onClick = { confirmDelete.value = true }, enabled = !saving.value) { Text("삭제", color = errorColor) }
                TextButton(onClick = onClose) { Text("닫기") }
            }
        },
    )
    if (showTimeZonePicker.value) TimeZonePicker(timeZoneId, showTimeZonePicker)
    if (confirmDelete.value && item != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("일정을 삭제할까요?") },
            text = {
                if (item.googleEventId != null) Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(deleteGoogleToo.value, { deleteGoogleToo.value = it })
                    Text("Google 일정도 삭제", color = ink)
                }
            },
            confirmButton = {
                TextButton(onClick = DeleteScheduleAction(model, item, confirmDelete, saving, deleteGoogleToo) { onClose() }) {
                    Text("삭제 확인", color = errorColor)
                }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("취소") } },
        )
    }
}

/**
 * Shows unlink for a schedule that has a Google event id. Otherwise it shows a menu of writable
 * calendars to sync to. Both paths report through done, which stores the error it is given and
 * passes any updated schedule to onChanged.
 */
@Composable
private fun GoogleLinkControls(
    model: KakaoViewModel,
    schedule: OschSchedule,
    googleMenu: androidx.compose.runtime.MutableState<Boolean>,
    googleSyncError: androidx.compose.runtime.MutableState<String?>,
    onChanged: (OschSchedule) -> Unit,
) {
    val done: (OschSchedule?, String?) -> Unit = { updated, error -> googleSyncError.value = error; updated?.let(onChanged) }
    if (schedule.googleEventId != null) {
        TextButton(onClick = { model.unlinkScheduleGoogle(schedule, done) }) { Text("Google 연결 해제", color = linkColor) }
    } else Box {
        // Calendars are fetched the first time the menu opens while googleCalendarsLoaded is
        // false. They are not fetched when the menu closes or opens again after they are loaded.
        LaunchedEffect(googleMenu.value) { if (googleMenu.value && !model.googleCalendarsLoaded) model.loadGoogleCalendars() }
        TextButton(onClick = { googleMenu.value = true }) { Text("Google 캘린더에 동기화", color = linkColor) }
        DropdownMenu(googleMenu.value, { googleMenu.value = false }) {
            // This loading row is only a label, and its click does nothing.
            if (model.googleCalendarsLoading) DropdownMenuItem(text = { Text("불러오는 중…") }, onClick = {})
            // Only calendars flagged writable are offered, so syncScheduleToGoogle is never given
            // a read-only calendar from this menu.
            model.googleCalendars.filter { it.writable }.forEach { calendar ->
                DropdownMenuItem(text = { Text(calendar.name) }, onClick = {
                    googleMenu.value = false
                    model.syncScheduleToGoogle(schedule, calendar.id, done)
                })
            }
        }
    }
    model.googleCalendarError?.let { Text(it, color = errorColor) }
    googleSyncError.value?.let { Text(it, color = errorColor) }
}

/**
 * Lists zone ids matching the search. Choosing one is left to ZoneListContent, which gets the same
 * timeZoneId and show states.
 */
@Composable
private fun TimeZonePicker(timeZoneId: androidx.compose.runtime.MutableState<String>, show: androidx.compose.runtime.MutableState<Boolean>) {
    val search = remember { TimeZoneSearchInitial() }
    // The list is recomputed only when the search text changes. Matching uses the trimmed text as
    // a case-insensitive substring, so an empty search keeps every zone that passes ZoneFilter,
    // sorted by id.
    val zones = remember(search.value) {
        ZoneId.getAvailableZoneIds().filter(ZoneFilter).sorted().filter { it.contains(search.value.trim(), ignoreCase = true) }
    }
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text("시간대 선택") },
        text = {
            Column {
                OutlinedTextField(search.value, { search.value = it }, label = { Text("시간대 검색") }, singleLine = true)
                LazyColumn(Modifier.height(320.dp).padding(top = 8.dp), content = ZoneListContent(zones, timeZoneId, show))
            }
        },
        confirmButton = { TextButton(onClick = { show.value = false }) { Text("닫기") } },
    )
}

/**
 * Formats the initial times as 24-hour text without seconds. LocalTime.parse in save needs
 * two-digit hours, so "09:00" parses and "9:00" is rejected.
 */
private val hhmm = DateTimeFormatter.ofPattern("HH:mm")
