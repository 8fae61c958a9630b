/*
 * The schedule pane: a month grid (six weeks from the Sunday on or before the 1st) with OSCH and
 * Google marks, the selected day's schedules and Google events, and the editor for new and
 * existing schedules. Opening a month loads its schedules (cached first, then fresh) and its
 * Google events.
 */
package com.ixrera.ktalk

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Saves the shown month for rememberSaveable by turning it into a string with YearMonthToString
 * and back with YearMonthFromString, so the month outlives activity recreation.
 */
private val monthSaver = Saver(YearMonthToString, YearMonthFromString)
/**
 * A null selection is saved as an empty string through orEmpty, and the saved text is restored
 * through NullableLocalDateParser.
 */
private val dateSaver = Saver<LocalDate?, String>({ it?.let(SchedulePaneDateToString).orEmpty() }, NullableLocalDateParser)

/**
 * Draws the month grid, the selected day's list and the editor. Each composition derives the grid
 * dates, the occurrences and the per-day counts from the model's current schedules and Google
 * events.
 */
@Composable
internal fun SchedulePane(model: KakaoViewModel) {
    // The pane always works in Asia/Seoul, not the device zone, so today's month, today's date and
    // the event days are all in that zone.
    val zone = ZoneId.of("Asia/Seoul")
    val monthState = rememberSaveable(stateSaver = monthSaver) { mutableStateOf(YearMonth.now(zone)) }
    // The selection may be null, so the code below falls back to the month's first day or shows no
    // day list.
    val selectedState = rememberSaveable(stateSaver = dateSaver) { mutableStateOf<LocalDate?>(LocalDate.now(zone)) }
    // Null means no editor is open. Otherwise the pair holds the schedule to edit, or null for a
    // new one, and the date the editor opens on.
    var editing by remember { mutableStateOf<Pair<OschSchedule?, LocalDate>?>(null) }
    val month = monthState.value
    // dayOfWeek.value runs from Monday 1 to Sunday 7, and % 7 turns Sunday into 0. If the 1st is a
    // Wednesday (3), the grid starts 3 days earlier on Sunday. If the 1st is a Sunday, 7 % 7 = 0
    // and the grid starts on the 1st.
    val first = month.atDay(1).minusDays((month.atDay(1).dayOfWeek.value % 7).toLong())
    // Six weeks of 42 days always cover the whole month, because an offset of at most 6 plus 31
    // days is 37.
    val visibleDates = (0L until 42L).map { first.plusDays(it) }
    // Keyed on month, so the effect reruns and the previous one is cancelled whenever the shown
    // month changes. Schedules get the first and last cell dates, and Google events get the day
    // after the last cell as their end.
    LaunchedEffect(month) {
        model.loadSchedules(visibleDates.first().toString(), visibleDates.last().toString())
        model.loadGoogleEvents(visibleDates.first().toString(), visibleDates.last().plusDays(1).toString())
    }
    // The grid spills into the months on each side, so each schedule is expanded for the previous,
    // the current and the next month. The expansions are then cut to the 42 shown days, and
    // distinctBy on key drops an occurrence that more than one month's expansion produced.
    val occurrences = model.schedules.flatMap { schedule ->
        listOf(month.minusMonths(1), month, month.plusMonths(1)).flatMap { scheduleOccurrences(schedule, it) }
    }.filter { it.date in visibleDates.first()..visibleDates.last() }.distinctBy { it.key }
    val oschCounts = occurrences.groupingBy { it.date }.eachCount()
    // An event whose start fails to parse is grouped under LocalDate.MIN, which is never a grid
    // date. It is therefore neither counted nor listed.
    val googleByDate = model.googleCalendarEvents.groupBy { googleEventDate(it, zone) }
    val googleCounts = googleByDate.mapValues { it.value.size }
    // Spans dates that have only OSCH or only Google items, so a missing side counts as 0. For
    // example, 2 OSCH and 1 Google on a day gives 3.
    val eventCounts = (oschCounts.keys + googleCounts.keys).associateWith { (oschCounts[it] ?: 0) + (googleCounts[it] ?: 0) }

    Column(Modifier.fillMaxSize().background(surfaceBg).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The arrows change only the month, not the selection, so the list below can keep
            // showing a day outside the grid's month.
            TextButton(onClick = { monthState.value = month.minusMonths(1) }) { Text("이전 달", color = ink) }
            Text(DateTimeFormatter.ofPattern("yyyy년 M월").format(month), color = ink, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
            TextButton(onClick = { monthState.value = month.plusMonths(1) }) { Text("다음 달", color = ink) }
            // The new schedule opens on the selected day, or on the shown month's 1st when nothing
            // is selected.
            TextButton(onClick = { editing = null to (selectedState.value ?: month.atDay(1)) }) { Text("새 일정", color = linkColor) }
        }
        LazyVerticalGrid(GridCells.Fixed(7), Modifier.fillMaxWidth().height(300.dp)) {
            // The header row starts on Sunday to match the grid's first column.
            items(listOf("일", "월", "화", "수", "목", "금", "토")) { Text(it, color = muted, textAlign = TextAlign.Center) }
            schedulePaneDayCells(visibleDates, zone, eventCounts, monthState, selectedState, oschCounts, googleCounts)
        }
        // The loading line and both errors are independent, so they can show at the same time.
        if (model.schedulesLoading) Text("일정을 불러오는 중…", color = muted)
        model.schedulesError?.let { Text(it, color = errorColor) }
        model.googleCalendarEventsError?.let { Text(it, color = errorColor) }
        val day = selectedState.value
        // weight(1f) gives the day list the height left under the fixed 300 dp grid, and the list
        // scrolls within it.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            if (day != null) {
                Text(scheduleDayLabel(day, zone), color = ink, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(vertical = 6.dp).semantics(properties = SchedulePaneDescription(true, day, zone, oschCounts, googleCounts)))
                // A tap edits the schedule on the tapped occurrence's day, which can differ from
                // the schedule's own start for a repeating one.
                occurrences.filter { it.date == day }.forEach { occurrence ->
                    Row(Modifier.fillMaxWidth().clickable { editing = occurrence.schedule to day }.padding(vertical = 6.dp)) {
                        Text(occurrenceTime(occurrence, zone), color = muted, modifier = Modifier.padding(end = 8.dp))
                        Text(occurrence.schedule.title, color = ink, modifier = Modifier.weight(1f))
                        if (occurrence.schedule.googleEventId != null) Text("Google 연결됨", color = linkColor, style = MaterialTheme.typography.labelSmall)
                    }
                }
                googleByDate[day].orEmpty().forEach { event -> GoogleEventRow(model, event) }
                // The empty message appears only when the day has neither OSCH occurrences nor
                // Google events.
                if (occurrences.none { it.date == day } && googleByDate[day].isNullOrEmpty()) Text("일정이 없습니다.", color = muted)
            }
        }
    }
    // The close lambda clears editing, and that removes the editor on the next composition.
    editing?.let { (schedule, date) -> ScheduleEditor(model, schedule, date) { editing = null } }
}

/**
 * Keyed on event.id, so the import message resets when the row shows another event.
 */
@Composable
private fun GoogleEventRow(model: KakaoViewModel, event: GoogleCalendarEvent) {
    var message by remember(event.id) { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxWidth().background(approvalBg).padding(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Google · ${event.title}", color = ink, modifier = Modifier.weight(1f))
            // An error wins. Without an error, a non-null result gives the success text, and a
            // null result clears the message.
            TextButton(onClick = { model.importGoogle(event) { imported, error -> message = error ?: imported?.let { "OSCH로 가져왔습니다." } } }) {
                Text("가져오기", color = linkColor)
            }
            TextButton(onClick = { model.deleteGoogleEvent(event) }) { Text("Google에서 삭제", color = errorColor) }
        }
        message?.let { Text(it, color = muted) }
    }
}

/**
 * An all-day start is read as a plain date. A timed start is an instant moved into the zone, so
 * 15:30 UTC lands on the next day in Asia/Seoul.
 */
private fun googleEventDate(event: GoogleCalendarEvent, zone: ZoneId): LocalDate =
    runCatching { if (event.allDay) LocalDate.parse(event.start) else Instant.parse(event.start).atZone(zone).toLocalDate() }
        .getOrDefault(LocalDate.MIN)

/**
 * All-day schedules show 종일. Otherwise the start is shown as HH:mm in the zone, or as an empty
 * string if it fails to parse.
 */
private fun occurrenceTime(occurrence: ScheduleOccurrence, zone: ZoneId): String =
    if (occurrence.schedule.allDay) "종일"
    else runCatching { DateTimeFormatter.ofPattern("HH:mm").format(Instant.parse(occurrence.startAt).atZone(zone)) }.getOrDefault("")
