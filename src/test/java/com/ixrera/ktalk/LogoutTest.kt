/*
 * Logging out from the room list unpairs the device and clears what it kept; a failed
 * unpair keeps the token and says so.
 */
package com.ixrera.ktalk

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StubServers

class LogoutTest : AppTest() {
    @Test
    fun logoutUnpairsAndClearsLocalState() {
        waitForText("개발팀")
        // A pending lookup is seeded so the test can check that logout removes it.
        SendLookupStore(context).add(PendingLookup("intent-1", "r-1", "1001", "l-1", "text"))
        compose.onNodeWithText("로그아웃").performClick()
        waitForText("OSCH 연결")
        assertNull(DeviceCredentialStore(context).readToken())
        // The stub must report no paired devices left after logout.
        assertEquals(0, StubServers.control("/stub/state").getInt("devices"))
        assertTrue(LocalMessageCache(context).readRooms().isEmpty())
        assertTrue(SendLookupStore(context).list().isEmpty())
    }

    @Test
    fun failedUnpairKeepsTokenAndShowsMessage() {
        waitForText("개발팀")
        // With the stub's unpair failing, the token must stay and the room list must still be
        // shown behind the message.
        StubServers.control("/stub/flags", """{"failUnpair": true}""")
        compose.onNodeWithText("로그아웃").performClick()
        waitForText("기기 연결을 서버에서 해제하지 못했습니다. 웹 페이지의 기기 목록에서도 해제할 수 있습니다.")
        assertNotNull(DeviceCredentialStore(context).readToken())
        compose.onNodeWithText("개발팀").assertExists()
    }
}
