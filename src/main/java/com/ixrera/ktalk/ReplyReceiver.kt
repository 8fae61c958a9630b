/*
 * Turns an inline notification reply into a chat send: validated text and room id are queued in
 * the outbox, then sent on a background coroutine.
 */
package com.ixrera.ktalk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val results = RemoteInput.getResultsFromIntent(intent) ?: return
        val text = results.getCharSequence(KEY_REPLY_TEXT)?.toString()?.trim().orEmpty()
        val roomId = intent.getStringExtra(EXTRA_REPLY_ROOM_ID)?.trim().orEmpty()
        // Drops blank replies, text over 5,000 characters, and room ids other than 1 to 19 digits.
        if (text.isEmpty() || text.length > 5_000 || !roomId.matches(Regex("\\d{1,19}"))) return

        // goAsync keeps the broadcast alive until finish is called in the finally block.
        val pending = goAsync()
        val appContext = context.applicationContext
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            val clientMessageId = UUID.randomUUID().toString()
            val outbox = OutboxStore(appContext)
            // Queued before the network call so that an unexpected error leaves the message in the
            // outbox.
            outbox.add(PendingSend(roomId, text, clientMessageId))
            try {
                val credentials = DeviceCredentialStore(appContext)
                val client = BridgeClient(credentials)
                // Approval failures are ignored, and the send is still attempted.
                runCatching { client.approveSend(roomId) }
                client.send(roomId, text, null, clientMessageId)
                outbox.remove(clientMessageId)
            } catch (_: ApiException) {
                // API errors drop the entry and notify the user instead.
                outbox.remove(clientMessageId)
                MessageNotifications.notifyReplyFailure(appContext)
            } catch (_: Exception) {
                // The pending send stays in the outbox.
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val KEY_REPLY_TEXT = "osch_reply_text"
        const val EXTRA_REPLY_ROOM_ID = "com.ixrera.ktalk.EXTRA_REPLY_ROOM_ID"
    }
}
