/*
 * Rules the message notifications rest on: cursor merging, and observe's first run, outbound,
 * open-room and mute rules, and the group summary that counts the rooms' notifications.
 */
package com.ixrera.ktalk

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationRulesTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Only the id, the timestamp and the direction vary; every room gets the same unread count of
     * 2 and the same other fields.
     */
    private fun room(id: String, at: String, direction: String = "inbound") =
        ChatRoom(id, "방 $id", "미리보기", at, 2, "direct", "none", "", emptyList(), true, "", 2, direction)

    @Test
    fun latestCursorsWinAndOldOnesExpire() {
        // A newer cursor replaces the old one for its room, and rooms missing from the new map
        // keep their old cursor.
        assertEquals(mapOf("a" to 5L, "b" to 1L), mergeRoomCursors(mapOf("a" to 1L, "b" to 1L), mapOf("a" to 5L)))
        // With nowMs 10000 and ttlMs 1000, b=100 is older than 9000 and is dropped, while b=9500
        // below is kept.
        assertEquals(mapOf("a" to 5L), mergeRoomCursors(mapOf("b" to 100L), mapOf("a" to 5L), nowMs = 10_000L, ttlMs = 1_000L))
        assertEquals(mapOf("a" to 5L, "b" to 9_500L), mergeRoomCursors(mapOf("b" to 9_500L), mapOf("a" to 5L), nowMs = 10_000L, ttlMs = 1_000L))
    }

    @Test
    fun onlyAdvancedInboundRoomsThatAreNotOpenOrMutedNotify() {
        MessageNotifications.createChannels(context)
        // Room 4 is stored as muted.
        context.getSharedPreferences("muted_rooms_v1", Context.MODE_PRIVATE).edit().putStringSet("ids", setOf("4")).commit()
        val first = listOf(room("1", "1700000000"), room("2", "1700000000"), room("3", "1700000000"), room("4", "1700000000"), room("5", "1700000000"))
        // The first observation posts nothing; it only records where each room stands.
        MessageNotifications.observe(context, first, activeRoomId = "3")
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        assertEquals(0, manager.allNotifications.size)
        // Room 1 advanced on an inbound message; room 2 advanced on an outbound one; room 3 is
        // open; room 4 is muted; room 5 did not move. Only room 1 must notify.
        val later = listOf(room("1", "1700000100"), room("2", "1700000100", "outbound"), room("3", "1700000100"), room("4", "1700000100"), room("5", "1700000000"))
        MessageNotifications.observe(context, later, activeRoomId = "3")
        val titles = manager.allNotifications.filter { it.flags and Notification.FLAG_GROUP_SUMMARY == 0 }.map { it.extras.getString(Notification.EXTRA_TITLE) }
        assertEquals(listOf("방 1"), titles)
        // With one room notified, the summary's number is 2, that room's unread count.
        assertEquals(2, manager.allNotifications.single { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 }.number)
        // Only room 5 advances now, adding a second room notification.
        MessageNotifications.observe(context, later.map { if (it.id == "5") room("5", "1700000200") else it }, activeRoomId = "3")
        val summary = manager.allNotifications.single { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 }
        // The title counts the 2 notified rooms, while the number sums their unread counts, 2 + 2
        // = 4.
        assertEquals("카카오톡 새 메시지 2개" to 4, summary.extras.getString(Notification.EXTRA_TITLE) to summary.number)
    }
}
