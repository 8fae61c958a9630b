/*
 * Google Calendar in the schedule pane and editor: events of the month, importing one,
 * deleting one, syncing a schedule to a calendar, keeping it in step, unlinking and deleting it
 * with its event; and the recurrence rules an import accepts.
 */
package com.ixrera.ktalk

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.time.YearMonth
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StubServers

class GoogleCalendarTest : AppTest() {
    /**
     * Reads one array from the stub's state snapshot as a list of its objects.
     */
    private fun state(key: String): List<JSONObject> = StubServers.control("/stub/state").getJSONArray(key).let { array ->
        (0 until array.length()).map { array.getJSONObject(it) }
    }

    /** Opens the schedule pane on December 2026, the month of the seeded Google events (요가 twice). */
    private fun openDecember() {
        waitForText("개발팀")
        compose.onNodeWithText("일정").performClick()
        // Counts the months from the current month in Asia/Seoul to December 2026; for example,
        // from March 2026 it is 9 clicks on "다음 달", and from February 2027 it is 2 clicks on "이전
        // 달".
        val months = YearMonth.now(ZoneId.of("Asia/Seoul")).until(YearMonth.of(2026, 12), java.time.temporal.ChronoUnit.MONTHS)
        repeat(Math.abs(months.toInt())) { compose.onNodeWithText(if (months > 0) "다음 달" else "이전 달").performClick() }
        // December must show the four seeded Google events and the OSCH schedules before any day
        // is picked.
        waitFor("events") { model.googleCalendarEvents.size == 4 && model.schedules.isNotEmpty() }
    }

    /**
     * Matches on part of the content description, so a label such as "12월 17일 목요일" also finds a
     * day whose description goes on to list counts.
     */
    private fun day(label: String) = compose.onNode(hasContentDescription(label, substring = true)).performClick()

    @Test
    fun importsAnEventAndRefusesSeriesItCannotMap() {
        openDecember()
        day("12월 22일 화요일, OSCH 0건, Google 1건")
        compose.onNodeWithText("Google · 팀 저녁").assertExists()
        compose.onNodeWithText("가져오기").performClick()
        waitForText("OSCH로 가져왔습니다.")
        val imported = state("schedules").single { it.getString("title") == "팀 저녁" }
        // The imported schedule's id is "gcal-" plus the SHA-256 hex of calendar id, "|" and event
        // id, so importing the same event again gives the same id.
        assertEquals("gcal-" + "primary@example.com|ev-dinner".sha256Hex(), imported.getString("id"))
        assertEquals("ev-dinner", imported.getString("googleEventId"))
        assertEquals("송년회", imported.getString("description"))

        day("12월 17일 목요일")
        compose.onNodeWithText("가져오기").performClick()
        // The event on the 17th repeats by a rule the import cannot map, so it is refused with a
        // notice and nothing is imported.
        waitForText("이 Google 반복 규칙은 아직 OSCH로 가져올 수 없습니다. Google Calendar에서 시리즈를 확인해 주세요.")
    }

    @Test
    fun deletesWritableEventsAndRefusesReadOnlyOnes() {
        openDecember()
        day("12월 25일 금요일")
        compose.onNodeWithText("Google에서 삭제").performClick()
        // The event on the 25th belongs to a read-only calendar, so deletion is refused.
        waitForText("읽기 전용 Google 캘린더입니다.")
        day("12월 22일 화요일")
        compose.onNodeWithText("Google에서 삭제").performClick()
        // After the deletion the stub no longer holds ev-dinner, and the pane shows three events.
        waitFor("deleted") { state("events").none { it.getString("id") == "ev-dinner" } && model.googleCalendarEvents.size == 3 }
    }

    @Test
    fun syncsAScheduleKeepsItInStepUnlinksAndDeletesWithItsEvent() {
        openDecember()
        day("12월 21일 월요일")
        compose.onNodeWithText("주간 회의").performClick()
        compose.onNodeWithText("Google 캘린더에 동기화").performScrollTo().performClick()
        waitForText("내 캘린더")
        // The 공휴일 calendar must not be offered as a sync target.
        assertTrue(nodes("공휴일").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("내 캘린더").performClick()
        // The unlink button appears once the schedule is linked to an event.
        waitForText("Google 연결 해제")
        val eventId = state("schedules").single { it.getString("id") == "s-standup" }.getString("googleEventId")
        val event = state("events").single { it.getString("id") == eventId }
        // The weekly schedule is written as an event with recurrence "RRULE:FREQ=WEEKLY".
        assertEquals("RRULE:FREQ=WEEKLY", event.getJSONArray("recurrence").getString(0))

        // The title field is found by its "제목" text among the editable fields.
        compose.onNode(hasSetTextAction() and hasText("제목")).performTextReplacement("주간 회의 (변경)")
        compose.onNodeWithText("저장").performClick()
        // Saving the schedule must carry the new title over to the linked event.
        waitFor("event in step") { state("events").single { it.getString("id") == eventId }.getString("title") == "주간 회의 (변경)" }
        waitFor("editor closed") { nodes("저장").fetchSemanticsNodes().isEmpty() }

        compose.onAllNodesWithText("주간 회의 (변경)").onFirst().performClick()
        compose.onNodeWithText("Google 연결 해제").performScrollTo().performClick()
        waitForText("Google 캘린더에 동기화")
        // Unlinking stores a null googleEventId for the schedule.
        assertTrue(state("schedules").single { it.getString("id") == "s-standup" }.isNull("googleEventId"))
        compose.onNodeWithText("Google 캘린더에 동기화").performScrollTo().performClick()
        compose.onNodeWithText("내 캘린더").performClick()
        waitForText("Google 연결 해제")
        // Syncing again links a new event; its id is kept to check that the delete below removes
        // it.
        val relinked = state("schedules").single { it.getString("id") == "s-standup" }.getString("googleEventId")
        compose.onNodeWithText("삭제").performClick()
        compose.onNodeWithText("삭제 확인").performClick()
        waitFor("deleted with event") { state("schedules").none { it.getString("id") == "s-standup" } && state("events").none { it.getString("id") == relinked } }
    }

    @Test
    fun recurrenceRulesMapOnlyWhatSchedulesCanExpress() {
        waitForText("개발팀")
        // An empty recurrence gives "none" with no end date.
        assertEquals(ParsedGoogleRecurrence("none", null), parseGoogleRecurrence(emptyList(), "2027-01-04T01:00:00Z", false, "Asia/Seoul"))
        // The start, 2027-01-04T01:00Z, is a Monday at 10:00 in Seoul; the UNTIL of 14:59:59Z on 1
        // February is 23:59:59 that day in Seoul, so the end date is 2027-02-01.
        assertEquals(ParsedGoogleRecurrence("weekly", "2027-02-01"),
            parseGoogleRecurrence(listOf("RRULE:FREQ=WEEKLY;BYDAY=MO;UNTIL=20270201T145959Z"), "2027-01-04T01:00:00Z", false, "Asia/Seoul"))
        // For an all-day start, a date-only UNTIL is taken as the end date unchanged.
        assertEquals(ParsedGoogleRecurrence("monthly", "2027-06-30"), parseGoogleRecurrence(listOf("RRULE:FREQ=MONTHLY;UNTIL=20270630"), "2027-01-04", true, "Asia/Seoul"))
        // Each rule here must give null; the assertion message is the rule list, so a failure
        // names it. Among them, UNTIL=20261231 ends before the 2027-01-04 start, and BYDAY=TU
        // names a day other than the start's Monday.
        listOf(
            listOf("RRULE:FREQ=WEEKLY;BYDAY=TU"), listOf("RRULE:FREQ=DAILY;COUNT=3"), listOf("RRULE:FREQ=MONTHLY;BYMONTHDAY=4"),
            listOf("RRULE:FREQ=HOURLY"), listOf("RRULE:FREQ=DAILY", "EXDATE:20270105T010000Z"), listOf("RRULE:FREQ=DAILY;UNTIL=20261231"),
            listOf("RRULE:FREQ=MONTHLY;BYDAY=1MO"),
        ).forEach { assertNull(it.toString(), parseGoogleRecurrence(it, "2027-01-04T01:00:00Z", false, "Asia/Seoul")) }
        // An all-day start paired with an UNTIL given as a UTC time must give null.
        assertNull(parseGoogleRecurrence(listOf("RRULE:FREQ=DAILY;UNTIL=20270110T000000Z"), "2027-01-04", true, "Asia/Seoul"))
    }
}
