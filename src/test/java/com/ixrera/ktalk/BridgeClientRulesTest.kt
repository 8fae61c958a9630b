/*
 * Rules of BridgeClient that pairing and every bridge call rest on: QR validation, the bridge
 * origin check and a rejected device token being cleared.
 */
package com.ixrera.ktalk

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServers

/**
 * The test runs on Robolectric without AppTest: the store and client are built directly over the
 * application context, and the stubs are restarted before each test.
 */
@RunWith(RobolectricTestRunner::class)
class BridgeClientRulesTest {
    private val store = DeviceCredentialStore(ApplicationProvider.getApplicationContext())
    private val client = BridgeClient(store)

    @Before
    fun start() = StubServers.start()

    @Test
    fun qrMustCarryVersionOriginAndIds() {
        // The payloads fail on a version other than 1, an origin other than the portal, and an
        // empty pairingId; each must give the same message.
        listOf(
            """{"v":2,"origin":"https://portal.example","pairingId":"p","code":"1"}""",
            """{"v":1,"origin":"https://elsewhere.example","pairingId":"p","code":"1"}""",
            """{"v":1,"origin":"https://portal.example","pairingId":"","code":"1"}""",
        ).forEach { payload ->
            val error = assertThrows(ApiException::class.java) { client.claimPairing(payload, "기기") }
            assertEquals("OSCH 페이지에서 만든 유효한 연결 QR을 스캔해 주세요.", error.message)
        }
        // Because no claim succeeded, no token may have been stored.
        assertNull(store.readToken())
    }

    @Test
    fun bridgeOriginMustBeABareHttpsOrigin() {
        // Pairing first gives the client a token, so rooms() gets as far as checking the bridge
        // origin.
        client.claimPairing(StubServers.control("/stub/pairing").getString("payload"), "기기")
        // Plain http, a trailing path, user info and a query string are each rejected; only
        // scheme, host and port are allowed.
        listOf("http://bridge.example:8443", "https://bridge.example:8443/", "https://user@bridge.example:8443", "https://bridge.example:8443?x=1").forEach { origin ->
            StubServers.control("/stub/flags", """{"bridgeOrigin": "$origin"}""")
            val error = assertThrows(ApiException::class.java) { client.rooms() }
            assertEquals("브리지 주소를 확인할 수 없습니다.", error.message)
        }
        // Restoring the stub's own origin makes rooms() succeed again, which shows the earlier
        // failures came from the origin alone.
        StubServers.control("/stub/flags", """{"bridgeOrigin": "${StubServers.BRIDGE_ORIGIN}"}""")
        assertEquals(listOf("1001", "1002", "1003"), client.rooms().map { it.id })
    }

    @Test
    fun rejectedDeviceTokenIsCleared() {
        // The token is unknown to the stub, so the call fails with the expiry message and the
        // store must be emptied.
        store.write("no-such-token")
        val error = assertThrows(ApiException::class.java) { client.rooms() }
        assertEquals("로그인이 만료되었습니다. 다시 로그인해 주세요.", error.message)
        assertNull(store.readToken())
    }
}
