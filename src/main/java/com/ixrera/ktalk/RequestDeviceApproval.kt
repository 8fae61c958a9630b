/*
 * Requests device approval from the client for the given device name.
 */
package com.ixrera.ktalk

internal suspend fun KakaoViewModel.requestDeviceApproval(deviceName: String): DeviceApproval = client.requestApproval(deviceName)
