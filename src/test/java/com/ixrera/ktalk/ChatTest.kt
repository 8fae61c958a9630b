/*
 * Reading a room (newest page, older pages, new messages, read marker, a room that
 * may not send), sending text with a reply target and through the outbox, and forwarding.
 */
package com.ixrera.ktalk

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.json.JSONObject
import stubs.StubServers

/**
 * These tests use the stub rooms 1001 (개발팀), 1002 (김민수) and a notice-only room, and check both the
 * UI and the server state kept by the stubs.
 */
class ChatTest : AppTest() {
    @Test
    fun readsNewestThenOlderAndNewMessages() {
        openRoom("개발팀", "배포 준비 완료했습니다")
        // Opening a room loads only the newest page, which holds 100 messages here.
        assertEquals(100, model.messages.size)
        // Opening the room records a local read marker for it.
        waitFor("read marker") { LocalReadMarkers(context).read("1001") != null }
        compose.onNodeWithText("이전 메시지 더 보기").performClick()
        // The older page adds 37 messages, for 137 in all, and they go before the existing ones,
        // so the first message becomes "이전 메시지 1".
        waitFor("older page") { model.messages.size == 137 }
        assertEquals("이전 메시지 1", model.messages.first().text)
        waitFor("older page cached") { LocalMessageCache(context).readMessages("1001").size == 137 }
        // The control disappears once no older page is left.
        waitFor("older control gone") { nodes("이전 메시지 더 보기").fetchSemanticsNodes().isEmpty() }

        // The stub injects an inbound message into the room that is open.
        StubServers.control("/stub/incoming", JSONObject().put("roomId", "1001").put("text", "새 소식입니다").toString())
        waitForText("새 소식입니다")
        // The server's unread count for room 1001 rises above 1, yet unreadCount must report 0
        // because the room is open.
        waitFor("open room stays read") { (model.roomState as RoomState.Ready).rooms.first { it.id == "1001" }.let { it.unread > 1 && model.unreadCount(it) == 0 } }
    }

    @Test
    fun roomThatMayNotSendShowsItsReason() {
        openRoom("공지방", "이번 주 점검 안내입니다")
        compose.onNodeWithText("공지 전용 대화방입니다.").assertExists()
        assertTrue(nodes("전송").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun sendsTextWithReplyTargetAndTracksItsReceipt() {
        openRoom("김민수", "내일 점심 같이 해요")
        // Sending with an empty field must add nothing; the count of 3 below is the room's 2
        // seeded messages plus the reply.
        compose.onNodeWithText("전송").performClick()
        // `onLast` picks the chat bubble, because the same text also appears as the room's preview
        // in the list.
        compose.onAllNodesWithText("내일 점심 같이 해요").onLast().performTouchInput { longClick() }
        compose.onNodeWithText("답장").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("네 좋아요")
        compose.onNodeWithText("전송").performClick()
        waitFor("delivered") { model.messages.any { it.text == "네 좋아요" } }
        val sent = serverMessages("1002").filter { it.getString("direction") == "outbound" }.last()
        assertEquals("네 좋아요", sent.getString("text"))
        assertEquals("m1002-a", sent.getJSONObject("reply").getString("id"))
        assertEquals(3, serverMessages("1002").size)
        // Once the receipt is confirmed, both the pending lookup and the outbox entry must be
        // gone.
        waitFor("receipt tracked") { SendLookupStore(context).list().isEmpty() && OutboxStore(context).list().isEmpty() }
    }

    @Test
    fun outboxEntryIsSentOnRefresh() {
        openRoom("김민수", "내일 점심 같이 해요")
        // While the stub reports the bridge as down, the send fails and the text is kept in the
        // outbox.
        StubServers.control("/stub/flags", """{"bridgeDown": true}""")
        compose.onNode(hasSetTextAction()).performTextInput("못 보낸 메시지")
        compose.onNodeWithText("전송").performClick()
        waitFor("kept in outbox") { model.notice == "전송하지 못했습니다. 연결되면 다시 보냅니다." }
        assertEquals("못 보낸 메시지", OutboxStore(context).list().single().text)
        StubServers.control("/stub/flags", """{"bridgeDown": false}""")
        // A refresh after the bridge is back must resend the outbox entry and then empty it.
        model.refresh()
        waitFor("outbox flushed") { serverMessages("1002").any { it.optString("text") == "못 보낸 메시지" } }
        waitFor("outbox empty") { OutboxStore(context).list().isEmpty() }
    }

    @Test
    fun forwardsMessageTextToAnotherRoom() {
        openRoom("개발팀", "배포 준비 완료했습니다")
        compose.onAllNodesWithText("배포 준비 완료했습니다").onLast().performTouchInput { longClick() }
        compose.onNodeWithText("전달").performClick()
        // `onLast` picks 김민수 in the forward picker rather than the room list entry behind it.
        compose.onAllNodesWithText("김민수").onLast().performClick()
        waitForText("김민수(으)로 전달했습니다.")
        waitFor("forwarded") { serverMessages("1002").any { it.optString("text") == "배포 준비 완료했습니다" } }
    }
}
