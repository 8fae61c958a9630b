/*
 * The schedule pane and editor (create with a time zone and reminder, validation, edit,
 * delete), and reminders: the alarm, the notification its broadcast posts, the resync after boot
 * and the cancel on logout.
 */
package com.ixrera.ktalk

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StubServers

/**
 * Drives the schedule pane of the paired app. It checks results both in model.schedules and in
 * what the stub server stored, read back by serverSchedules. day is the 10th of next month in
 * Seoul, always later than today. openNextMonth opens the pane on that month and waits until it
 * has loaded some schedules. The reminder test goes in order: submit through the model, alarm and
 * permission request, the receiver's notification, cancelAll, a resync, the boot receiver
 * rebuilding alarms, and logout cancelling them, each checked through Robolectric shadows.
 */
class ScheduleTest : AppTest() {
    private val day = LocalDate.now(ZoneId.of("Asia/Seoul")).plusMonths(1).withDayOfMonth(10)

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun serverSchedules() = StubServers.control("/stub/state").getJSONArray("schedules").let { array ->
        (0 until array.length()).map { array.getJSONObject(it) }
    }

    private fun openNextMonth() {
        waitForText("개발팀")
        compose.onNodeWithText("일정").performClick()
        compose.onNodeWithText("다음 달").performClick()
        // An empty month would time out here, so the stub must serve schedules for that month.
        waitFor("schedules") { !model.schedulesLoading && model.schedules.isNotEmpty() }
    }

    @Test
    fun createsEditsAndDeletesASchedule() {
        openNextMonth()
        compose.onNodeWithText("새 일정").performClick()
        field("시작일").performTextReplacement(day.toString())
        field("종료일").performTextReplacement(day.toString())
        field("시작 시각").performTextReplacement("15:00")
        field("종료 시각").performTextReplacement("16:00")
        compose.onNodeWithText("저장").performClick()
        // With no title yet, the save is refused and the editor stays open.
        waitForText("일정 정보를 확인해 주세요. 종료 시각은 시작 시각보다 늦어야 합니다.")
        field("제목").performTextInput("치과 예약")
        // The zone button starts on Seoul before Tokyo is picked.
        compose.onNodeWithText("시간대: ${scheduleZoneLabel("Asia/Seoul")}").performClick()
        field("시간대 검색").performTextInput("Tokyo")
        compose.onNodeWithText(scheduleZoneLabel("Asia/Tokyo")).performClick()
        compose.onNodeWithText("알림: 알림 없음").performClick()
        compose.onNodeWithText("30분 전").performClick()
        compose.onNodeWithText("저장").performClick()
        // The editor has closed once no save button is left.
        waitFor("saved") { model.schedules.any { it.title == "치과 예약" } && nodes("저장").fetchSemanticsNodes().isEmpty() }
        val saved = serverSchedules().single { it.getString("title") == "치과 예약" }
        assertEquals("Asia/Tokyo", saved.getString("timeZone"))
        // 15:00 in Tokyo, UTC+9 with no daylight saving, is stored as 06:00Z on that day.
        assertEquals(day.atTime(15, 0).atZone(ZoneId.of("Asia/Tokyo")).toInstant().toString(), saved.getString("startAt"))
        assertEquals(30, saved.getInt("reminderMinutes"))

        // The calendar cell is found by its content description, which contains the month and day.
        compose.onNode(hasContentDescription("${day.monthValue}월 10일", substring = true)).performClick()
        compose.onNodeWithText("치과 예약").performClick()
        field("장소").performTextInput("서울 치과")
        compose.onNodeWithText("저장").performClick()
        // The stub's copy is polled until the new location arrives.
        waitFor("updated") { serverSchedules().single { it.getString("title") == "치과 예약" }.getString("location") == "서울 치과" }
        waitFor("editor closed") { nodes("저장").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("치과 예약").performClick()
        compose.onNodeWithText("삭제").performClick()
        // Deletion needs the extra confirm step.
        compose.onNodeWithText("삭제 확인").performClick()
        waitFor("deleted") { serverSchedules().none { it.getString("title") == "치과 예약" } && model.schedules.none { it.title == "치과 예약" } }
    }

    @Test
    fun reminderAlarmPostsNotificationAndIsResyncedAndCancelled() {
        openNextMonth()
        compose.runOnUiThread {
            // A start of 06:00Z with a 30-minute reminder gives the 05:30Z trigger checked below.
            model.submitSchedule(OschScheduleDraft("s-dentist", "치과 예약", day.atTime(6, 0).atZone(ZoneId.of("UTC")).toInstant().toString(),
                day.atTime(7, 0).atZone(ZoneId.of("UTC")).toInstant().toString(), "Asia/Seoul", false, "none", null, 30, "", "", true)) {}
        }
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        val trigger = day.atTime(5, 30).atZone(ZoneId.of("UTC")).toInstant().toEpochMilli()
        waitFor("alarm") { alarms.scheduledAlarms.any { it.triggerAtTime == trigger } }
        waitFor("permission request") { shadowOf(compose.activity).lastRequestedPermission != null }
        // The first reminder makes the activity request POST_NOTIFICATIONS alone.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(compose.activity).lastRequestedPermission?.requestedPermissions?.single())

        val alarm = alarms.scheduledAlarms.first { it.triggerAtTime == trigger }
        val broadcast = shadowOf(alarm.operation).savedIntent
        // The receiver is called directly with the intent held by the alarm's PendingIntent.
        ScheduleReminderReceiver().onReceive(context, broadcast)
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(posted.any { it.channelId == "osch_schedule_reminders" && it.extras.getString("android.title") == "치과 예약" })

        ScheduleReminderScheduler.cancelAll(context)
        assertTrue(alarms.scheduledAlarms.none { it.triggerAtTime == trigger })
        ScheduleReminderScheduler.sync(context, model.schedules)
        // The boot receiver gets no schedules, so with the shadow list cleared it must rebuild the
        // alarm from what the app stored.
        alarms.scheduledAlarms.clear()
        ScheduleReminderBootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(alarms.scheduledAlarms.any { it.triggerAtTime == trigger })

        compose.onNodeWithText("로그아웃").performClick()
        waitForText("OSCH 연결")
        // Logout must cancel the alarm as well as return to the pairing screen.
        assertTrue(alarms.scheduledAlarms.none { it.triggerAtTime == trigger })
    }
}
