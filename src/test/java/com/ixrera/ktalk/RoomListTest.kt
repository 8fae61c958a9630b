/*
 * The room list, cached first and then fresh, offline and failed states, avatars, unread
 * counts, alias and mute, and a room opened from a notification's room id.
 */
package com.ixrera.ktalk

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StubServers

/**
 * Runs against the paired app with the stub bridge's three rooms. It checks the screen, the
 * model's roomState and selection, and the stores behind them: SharedPreferences for alias and
 * mute, ProfilePhotoCache and LocalMessageCache. The offline tests set the stub's bridgeDown flag,
 * which makes every bridge call answer 503, and call model.refresh() themselves. Whether rooms are
 * still cached then decides between an offline notice over the cached list and a failed state with
 * a retry button.
 */
class RoomListTest : AppTest() {
    @Test
    fun showsRoomsWithAvatarsUnreadAliasAndMute() {
        waitForText("김민수")
        waitFor("peer photo") { compose.onAllNodesWithContentDescription("김민수").fetchSemanticsNodes().isNotEmpty() }
        val peerRoom = (model.roomState as RoomState.Ready).rooms.first { it.id == "1002" }
        assertNotNull(ProfilePhotoCache(context).load(peerRoom))
        compose.onNodeWithText("공").assertExists()
        // Two unread badges read 1 before anything is opened; opening the peer room at the end
        // leaves one.
        assertEquals(2, nodes("1").fetchSemanticsNodes().size)

        // Index 1 is the overflow menu of the peer room, which is second in the list order here.
        compose.onAllNodesWithText("⋮")[1].performClick()
        waitForText("별칭 설정")
        compose.onNodeWithText("별칭 설정").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("민수 선배")
        compose.onNodeWithText("저장").performClick()
        waitForText("민수 선배")
        compose.onAllNodesWithText("⋮")[1].performClick()
        waitForText("알림 끄기")
        compose.onNodeWithText("알림 끄기").performClick()
        waitForText("무음")
        // Aliases are keyed by room id, here 1002, and mutes are kept as a set of ids.
        assertEquals("민수 선배", context.getSharedPreferences("room_aliases_v1", Context.MODE_PRIVATE).getString("1002", null))
        assertTrue("1002" in context.getSharedPreferences("muted_rooms_v1", Context.MODE_PRIVATE).getStringSet("ids", emptySet())!!)

        openRoom("민수 선배", "내일 점심 같이 해요")
        waitFor("read marker") { nodes("1").fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun cachedRoomsStayWithOfflineNoticeWhenServerIsDown() {
        waitForText("개발팀")
        StubServers.control("/stub/flags", """{"bridgeDown": true}""")
        model.refresh()
        waitForText("서버 연결이 없어 기기에 저장된 최근 대화를 표시합니다.")
        compose.onNodeWithText("오프라인").assertExists()
        compose.onNodeWithText("개발팀").assertExists()
        assertEquals(3, LocalMessageCache(context).readRooms().size)
    }

    @Test
    fun failedStateWhenNothingIsCachedAndServerIsDown() {
        waitForText("개발팀")
        StubServers.control("/stub/flags", """{"bridgeDown": true}""")
        LocalMessageCache(context).clearAll()
        // Both the disk cache and the in-memory list are emptied, so the failed refresh has no
        // rooms to fall back on.
        model.roomState = RoomState.Loading
        model.refresh()
        waitForText("서버 요청에 실패했습니다. (503)")
        // Lifting the flag before pressing retry lets the retry load the rooms.
        StubServers.control("/stub/flags", """{"bridgeDown": false}""")
        compose.onNodeWithText("다시 시도").performClick()
        waitForText("개발팀")
    }

    @Test
    fun pendingRoomIdOpensThatRoomOnce() {
        waitForText("개발팀")
        model.pendingRoomId = "1002"
        model.refresh()
        waitFor("room opened") { model.selectedRoom?.id == "1002" }
        waitForText("내일 점심 같이 해요")
        // The pending id is cleared once used, so a later refresh does not open the room again.
        assertEquals(null, model.pendingRoomId)
    }
}
