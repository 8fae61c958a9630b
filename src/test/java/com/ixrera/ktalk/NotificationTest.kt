/*
 * The background monitor posts a notification per room whose preview advanced, with
 * the alias as title and a group summary; tapping it opens MainActivity on that room; the loop
 * stops without a token. A reply typed in the notification is sent, and a failed one is reported.
 */
package com.ixrera.ktalk

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.RemoteInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class NotificationTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * A getter, so each use reads the notifications posted up to that moment.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun pair() {
        StubServers.start()
        // Every test starts paired, so a device token is stored before any service or activity
        // runs.
        BridgeClient(DeviceCredentialStore(context)).claimPairing(StubServers.control("/stub/pairing").getString("payload"), "기기")
    }

    @After
    fun settle() = settleAppWork()

    /**
     * Polls the condition, and between checks runs the main looper's pending work and sleeps 50
     * ms; it fails with the given name once the deadline passes.
     */
    private fun waitFor(what: String, seconds: Int = 25, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun monitorNotifiesNewMessagesAndTapOpensTheRoom() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Launching MainActivity must start the message monitor service.
            assertEquals(MessageMonitorService::class.java.name, shadowOf(context).nextStartedService.component?.className)
        }
        // The alias stored for room 1002 must become the notification title.
        context.getSharedPreferences("room_aliases_v1", Context.MODE_PRIVATE).edit().putString("1002", "민수").commit()
        val monitor = Robolectric.buildService(MessageMonitorService::class.java).create().startCommand(0, 1)
        // The first poll is done once the cursors are saved in "message_monitor_state".
        waitFor("first poll") { context.getSharedPreferences("message_monitor_state", Context.MODE_PRIVATE).contains("room_preview_cursors") }
        // The first poll only records cursors, so no message notification is posted yet.
        assertTrue(notifications.none { it.group == "osch-kakao-messages" })
        StubServers.control("/stub/incoming", JSONObject().put("roomId", "1002").put("text", "지금 통화 돼요?").toString())
        waitFor("notification") { notifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "민수" } }
        waitFor("group summary") { notifications.any { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 } }

        // The tap's saved intent is launched as is, and it must select room 1002 in the view
        // model.
        val tap = shadowOf(notifications.first { it.extras.getString(Notification.EXTRA_TITLE) == "민수" }.contentIntent).savedIntent
        ActivityScenario.launch<MainActivity>(tap).use { scenario ->
            waitFor("room opened", 10) {
                var opened = false
                // onActivity runs on the main thread; its result is passed out through `opened`.
                scenario.onActivity { opened = ViewModelProvider(it)[KakaoViewModel::class.java].selectedRoom?.id == "1002" }
                opened
            }
        }
        monitor.destroy()
    }

    @Test
    fun monitorStopsWithoutToken() {
        // With the token cleared, the started service must stop itself.
        DeviceCredentialStore(context).clear()
        val service = Robolectric.buildService(MessageMonitorService::class.java).create().startCommand(0, 1).get()
        waitFor("stop", 10) { shadowOf(service).isStoppedBySelf }
    }

    /**
     * Builds the broadcast that an inline notification reply would send: the room id as an extra,
     * and the text as a RemoteInput result under KEY_REPLY_TEXT.
     */
    private fun reply(roomId: String, text: String) {
        val intent = Intent(context, ReplyReceiver::class.java).putExtra(ReplyReceiver.EXTRA_REPLY_ROOM_ID, roomId)
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(ReplyReceiver.KEY_REPLY_TEXT).build()), intent,
            Bundle().apply { putCharSequence(ReplyReceiver.KEY_REPLY_TEXT, text) })
        context.sendBroadcast(intent)
    }

    /**
     * Texts of the stub's messages for the room, or an empty list if the room has none.
     */
    private fun serverTexts(roomId: String): List<String> =
        StubServers.control("/stub/state").getJSONObject("messages").optJSONArray(roomId)?.let { array ->
            (0 until array.length()).map { array.getJSONObject(it).optString("text") }
        }.orEmpty()

    @Test
    fun replyFromNotificationIsSentOrReportedAsFailed() {
        reply("1002", "지금은 어려워요")
        // The reply reaches the stub as exactly one send, and its outbox entry is then cleared.
        waitFor("reply queued") { StubServers.control("/stub/state").getJSONArray("sends").length() == 1 }
        waitFor("outbox empty") { OutboxStore(context).list().isEmpty() }
        val receipt = StubServers.control("/stub/state").getJSONArray("sends").getString(0)
        // The receipt returned by the send must report the status "sent".
        assertEquals("sent", BridgeClient(DeviceCredentialStore(context)).sendStatus(receipt).status)
        assertTrue("지금은 어려워요" in serverTexts("1002"))

        // Room 9999 does not exist, so the reply must fail with a notification, and no outbox
        // entry may be left behind.
        reply("9999", "없는 방")
        waitFor("failure notification") { notifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "답장 전송 실패" } }
        assertTrue(OutboxStore(context).list().isEmpty())
    }
}
