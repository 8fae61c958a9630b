/*
 * Pairing from the first screen, by a pasted QR payload or by an approval request, and
 * the errors a bad, used or denied pairing shows.
 */
package com.ixrera.ktalk

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.json.JSONObject
import stubs.StubServers

/**
 * Drives the unpaired app through its pairing screen and judges each outcome by the token in
 * DeviceCredentialStore and by the stub servers' control endpoints. paste types a payload into the
 * QR field and presses connect. requestAndAnswer presses the approval button and waits for the
 * code. It then answers the stub's first pending approval with the given status. The first test
 * asserts that no token is stored before pairing, and each failure test asserts that none is
 * stored after. The used-payload test first claims the payload through a separate BridgeClient, so
 * the app's own claim meets a payload that is already spent.
 */
class PairingTest : AppTest(paired = false) {
    private fun paste(payload: String) {
        // Matching on the set-text action as well as the text narrows the search to the editable
        // field.
        compose.onNode(hasSetTextAction() and hasText("연결 QR 내용")).performTextInput(payload)
        compose.onNodeWithText("연결").performClick()
    }

    @Test
    fun showsPairingScreenWithoutToken() {
        waitForText("OSCH 연결")
        compose.onNodeWithText("기기 이름").assertExists()
        compose.onNodeWithText("승인 요청").assertExists()
        assertNull(DeviceCredentialStore(context).readToken())
    }

    @Test
    fun pairsByQrPayloadAndShowsRooms() {
        paste(StubServers.control("/stub/pairing").getString("payload"))
        waitForText("개발팀")
        assertNotNull(DeviceCredentialStore(context).readToken())
        // Exactly one device must exist on the stub after pairing, so the app may claim the
        // payload only once.
        assertEquals(1, StubServers.control("/stub/state").getInt("devices"))
    }

    @Test
    fun rejectsTextThatIsNotAQrAndAUsedPayload() {
        paste("안녕하세요")
        waitForText("OSCH 연결 QR이 아닙니다.")
        val payload = StubServers.control("/stub/pairing").getString("payload")
        // Claiming under another device name spends the payload before the app tries it.
        BridgeClient(DeviceCredentialStore(context)).claimPairing(payload, "다른 기기")
        // Cleared so the final null check concerns the app's own claim, whatever the side client
        // stored.
        DeviceCredentialStore(context).clear()
        // The field still holds the rejected text, so it is found by that text and replaced, not
        // appended to.
        compose.onNode(hasSetTextAction() and hasText("안녕하세요")).performTextReplacement(payload)
        compose.onNodeWithText("연결").performClick()
        waitForText("QR이 만료되었거나 이미 사용되었습니다. 웹에서 새 QR을 만들어 주세요.")
        assertNull(DeviceCredentialStore(context).readToken())
    }

    /** Sends an approval request from the screen and answers it on the site with status. */
    private fun requestAndAnswer(status: String) {
        compose.onNodeWithText("승인 요청").performClick()
        waitForText("승인 코드", substring = true)
        // Index 0 is this request, since each test makes only one.
        val requestId = StubServers.control("/stub/state").getJSONArray("approvals").getString(0)
        StubServers.control("/stub/approval", JSONObject().put("requestId", requestId).put("status", status).toString())
    }

    @Test
    fun pairsByApprovalRequestOnceApproved() {
        requestAndAnswer("approved")
        waitForText("개발팀")
        assertNotNull(DeviceCredentialStore(context).readToken())
    }

    @Test
    fun deniedApprovalShowsItsMessage() {
        requestAndAnswer("denied")
        waitForText("RELAYHUB에서 이 기기 연결을 거절했습니다.")
        assertNull(DeviceCredentialStore(context).readToken())
    }
}
