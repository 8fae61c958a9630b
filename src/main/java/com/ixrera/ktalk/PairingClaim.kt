/*
 * Claims pairing through the client with the payload and device name, and any failure propagates
 * to the caller.
 */
package com.ixrera.ktalk

class PairingClaim(
    private val viewModel: KakaoViewModel,
    private val payload: String,
    private val deviceName: String
) {
    suspend fun run() {
        viewModel.client.claimPairing(payload, deviceName)
    }
}
