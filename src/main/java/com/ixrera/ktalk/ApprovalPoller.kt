/*
 * Polls the client every 2.5 seconds for a device approval's status until a deadline, and claims
 * the request once it is approved. Claimed, denied or expired statuses clear the approval state,
 * set a Korean error message and stop polling. A successful claim marks the model authenticated,
 * refreshes it and resyncs schedule reminders.
 */
package com.ixrera.ktalk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class ApprovalPoller(
    private val request: DeviceApproval,
    private val viewModel: KakaoViewModel
) {
    suspend fun run() {
        // The deadline is the time left until expiry plus 5 s, but at least 30 s, so an expiry 10
        // s away gives 15 s, which is raised to 30 s.
        val deadline = System.currentTimeMillis() +
            (request.expiresAt - System.currentTimeMillis() + 5_000L).coerceAtLeast(30_000L)
        var claimed = false
        while (System.currentTimeMillis() < deadline) {
            delay(2_500L)
            val status = try {
                withContext(Dispatchers.IO) {
                    viewModel.client.approvalStatus(request)
                }
            } catch (error: Exception) {
                // A failed status check records its message and keeps polling rather than
                // aborting.
                viewModel.approvalError = error.message
                continue
            }
            when (status) {
                "approved" -> {
                    try {
                        withContext(Dispatchers.IO) {
                            viewModel.client.claimApproval(request)
                        }
                        claimed = true
                    } catch (error: Exception) {
                        viewModel.approvalError = error.message ?: "기기 연결을 완료하지 못했습니다."
                        // A failed claim ends polling with the error shown and leaves the approval
                        // fields as they are.
                        return
                    }
                    break
                }
                "claimed" -> {
                    viewModel.approval = null
                    viewModel.approvalMessage = null
                    viewModel.approvalError = "이미 사용된 승인 요청입니다. 다시 요청해 주세요."
                    return
                }
                "denied" -> {
                    viewModel.approval = null
                    viewModel.approvalMessage = null
                    viewModel.approvalError = "RELAYHUB에서 이 기기 연결을 거절했습니다."
                    return
                }
                "expired" -> {
                    viewModel.approval = null
                    viewModel.approvalMessage = null
                    viewModel.approvalError = "승인 요청이 만료되었습니다. 다시 요청해 주세요."
                    return
                }
            }
        }
        // Being unclaimed here means the deadline passed without a final status.
        if (claimed) {
            viewModel.approval = null
            viewModel.approvalMessage = null
            viewModel.approvalError = null
            viewModel.authenticated = true
            viewModel.refresh()
            viewModel.syncScheduleReminders(true)
        } else {
            viewModel.approval = null
            viewModel.approvalMessage = null
            viewModel.approvalError = "승인 요청이 만료되었습니다. 다시 요청해 주세요."
        }
    }
}
