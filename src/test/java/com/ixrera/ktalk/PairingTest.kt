/*
 * J1, J2: pairing from the first screen, by a pasted QR payload or by an approval request.
 */
package com.ixrera.ktalk

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PairingTest : AppTest(paired = false) {
    @Test
    fun showsPairingScreenWithoutToken() {
        waitForText("OSCH 연결")
        compose.onNodeWithText("기기 이름").assertExists()
        compose.onNodeWithText("연결 QR 내용").assertExists()
        compose.onNodeWithText("연결").assertExists()
        compose.onNodeWithText("승인 요청").assertExists()
        assertNull(DeviceCredentialStore(context).readToken())
    }
}
