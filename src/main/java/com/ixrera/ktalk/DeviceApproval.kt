/*
 * A pending device approval request: its id, the code shown to the user, its expiry in epoch
 * milliseconds, the verifier that claims it and the device name it was made for.
 */
package com.ixrera.ktalk

data class DeviceApproval(
    val requestId: String,
    val code: String,
    val expiresAt: Long,
    val verifier: String,
    val deviceName: String,
)
