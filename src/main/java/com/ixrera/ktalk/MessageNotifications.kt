/*
 * Detects chat rooms whose latest preview time has moved forward since the previous check and
 * posts a notification for each, with an inline reply action and a group summary. observe loads
 * per-room cursors, keyed by hashed room id, from shared preferences, compares them with the
 * incoming rooms, saves the merged cursors and then calls notifyMessage. notifyMessage posts the
 * room's notification and then rebuilds the summary from whatever is still active. createChannels
 * must run before anything is posted, because each builder names one of its channel ids.
 */
package com.ixrera.ktalk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

object MessageNotifications {
    private const val PREFS = "message_monitor_state"
    private const val KEY_CURSORS = "room_preview_cursors"
    /**
     * Guards the read-modify-write of the cursor preferences, so two overlapping observe calls
     * cannot both notify for the same advance.
     */
    private val stateLock = Any()

    fun createChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel("kakao_messages", "새 카카오 메시지", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "새 카카오 메시지가 도착했을 때 알려줍니다."
            }
        )
        manager.createNotificationChannel(
            NotificationChannel("kakao_connection", "카카오 연결 유지", NotificationManager.IMPORTANCE_LOW).apply {
                description = "앱이 닫혀 있을 때 새 메시지를 확인합니다."
                setShowBadge(false)
            }
        )
    }

    /**
     * Ongoing, low-importance notification with the service category, posted on the connection
     * channel.
     */
    fun monitoring(context: Context): Notification = Notification.Builder(context, "kakao_connection")
        .setSmallIcon(android.R.drawable.stat_notify_chat)
        .setContentTitle("OSCH 카카오 연결 중")
        .setContentText("새 메시지를 확인하고 있습니다")
        .setOngoing(true)
        .setCategory(Notification.CATEGORY_SERVICE)
        .build()

    fun observe(context: Context, rooms: List<ChatRoom>, activeRoomId: String? = null) {
        synchronized(stateLock) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val mutedRoomIds = context.getSharedPreferences("muted_rooms_v1", Context.MODE_PRIVATE)
                .getStringSet("ids", emptySet()).orEmpty()
            // Missing or corrupt JSON becomes an empty map, so every room counts as first seen and
            // nothing is notified on that pass.
            val oldJson = runCatching { JSONObject(prefs.getString(KEY_CURSORS, "{}").orEmpty()) }.getOrDefault(JSONObject())
            val old = mutableMapOf<String, Long>()
            // A stored value that is not numeric reads as -1, the same as a room that has no
            // stored cursor.
            oldJson.keys().forEach { old[it] = oldJson.optLong(it, -1L) }
            val now = System.currentTimeMillis()
            val newOnes = ArrayList<ChatRoom>()
            val latest = linkedMapOf<String, Long>()
            rooms.forEach { room ->
                val key = hash(room.id)
                val value = epochMillis(room.previewAt)
                // A previous value of -1 only records the room's cursor. This keeps the first run
                // from notifying for every room.
                val previous = old[key] ?: -1L
                // Outbound previews, the open room and muted rooms never notify, but their cursors
                // still advance below. For example, a stored 1000 and a new 2000 notify, and 2000
                // is saved.
                if (previous >= 0 && value > previous && room.previewDirection != "outbound" && room.id != activeRoomId && room.id !in mutedRoomIds) {
                    newOnes.add(room)
                }
                // Taking the maximum keeps a cursor from moving back when a preview time is older
                // or cannot be parsed and yields 0.
                latest[key] = maxOf(value, previous)
            }
            val next = mergeRoomCursors(old, latest, now)
            // Cursors are saved before any notification is posted, so a failure while posting
            // cannot cause the same advance to be reported again.
            prefs.edit().putString(KEY_CURSORS, JSONObject(next).toString()).apply()
            newOnes.forEach { room -> notifyMessage(context, room) }
        }
    }

    /**
     * Uses a non-blank alias saved for the room id, otherwise the room's own name.
     */
    private fun displayName(context: Context, room: ChatRoom): String =
        context.getSharedPreferences("room_aliases_v1", Context.MODE_PRIVATE)
            .getString(room.id, null)?.takeIf { it.isNotBlank() } ?: room.name

    private fun notifyMessage(context: Context, room: ChatRoom) {
        // The hashed key is used in the deep-link URI and, through hashCode, as the notification
        // id, so later messages in a room replace its notification instead of adding one.
        val key = hash(room.id)
        val open = Intent(context, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("osch://room/$key"))
            .putExtra(MainActivity.EXTRA_ROOM_ID, room.id)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Each room gets its own request code. With a shared code, FLAG_UPDATE_CURRENT would
        // overwrite the room-id extra in other rooms' pending intents.
        val pending = PendingIntent.getActivity(context, key.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val replyIntent = Intent(context, ReplyReceiver::class.java)
            .putExtra(ReplyReceiver.EXTRA_REPLY_ROOM_ID, room.id)
        val replyPending = PendingIntent.getBroadcast(
            context,
            key.hashCode() xor 0x5f5f,
            replyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        )
        // Whatever handles the reply broadcast must read the text under this same key.
        val remoteInput = RemoteInput.Builder(ReplyReceiver.KEY_REPLY_TEXT)
            .setLabel("답장")
            .build()
        val replyAction = NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send, "답장", replyPending)
            .addRemoteInput(remoteInput)
            .setAllowGeneratedReplies(true)
            .build()
        val notification = NotificationCompat.Builder(context, "kakao_messages")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .addAction(replyAction)
            .setContentTitle(displayName(context, room))
            .setContentText("새 메시지가 도착했습니다")
            .setNumber(room.unread)
            .setStyle(NotificationCompat.BigTextStyle().bigText("새 메시지가 도착했습니다"))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setGroup("osch-kakao-messages")
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .build()
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.notify(key.hashCode(), notification)
        // Rebuilt after every post, so the summary follows the notifications that are currently
        // showing.
        postGroupSummary(context, manager)
    }

    private fun postGroupSummary(context: Context, manager: NotificationManager) {
        // Built from the active notifications, so rooms the user already dismissed drop out of the
        // count.
        val messageNotifications = manager.activeNotifications
            .filter { it.notification.group == "osch-kakao-messages" && it.notification.flags and Notification.FLAG_GROUP_SUMMARY == 0 }
            .sortedByDescending { it.postTime }
        // When no child is left, a leftover summary is removed instead of being posted empty.
        if (messageNotifications.isEmpty()) {
            manager.cancel(MESSAGE_GROUP_SUMMARY_ID)
            return
        }
        // Up to six titles, newest first, become inbox lines. Blank titles are skipped.
        val lines = messageNotifications.take(6).mapNotNull { item ->
            item.notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.takeIf { it.isNotBlank() }
        }
        // Each notification counts at least 1. For example, unread counts of 3 and 0 give a total
        // of 4.
        val unreadTotal = messageNotifications.sumOf {
            it.notification.number.coerceAtLeast(1)
        }
        val open = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pending = PendingIntent.getActivity(
            context,
            MESSAGE_GROUP_SUMMARY_ID,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val style = NotificationCompat.InboxStyle().setSummaryText("${messageNotifications.size}개 대화방")
        lines.forEach(style::addLine)
        val summary = NotificationCompat.Builder(context, "kakao_messages")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("카카오톡 새 메시지 ${messageNotifications.size}개")
            .setContentText(
                if (messageNotifications.size == 1) "새 메시지가 도착했습니다"
                else "${messageNotifications.size}개 대화방에서 새 메시지가 도착했습니다"
            )
            .setNumber(unreadTotal)
            .setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setGroup("osch-kakao-messages")
            .setGroupSummary(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .build()
        manager.notify(MESSAGE_GROUP_SUMMARY_ID, summary)
    }

    /**
     * Cancels every child in the group as well as the summary.
     */
    fun clearMessageGroup(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.activeNotifications
            .filter { it.notification.group == "osch-kakao-messages" }
            .forEach { manager.cancel(it.id) }
        manager.cancel(MESSAGE_GROUP_SUMMARY_ID)
    }

    fun notifyReplyFailure(context: Context) {
        val notification = NotificationCompat.Builder(context, "kakao_messages")
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle("답장 전송 실패")
            .setContentText("앱을 열어 전송 상태를 확인해 주세요.")
            .setAutoCancel(true)
            .build()
        // A fixed id means repeated failures replace a single notification.
        context.getSystemService(NotificationManager::class.java).notify(7102, notification)
    }

    /**
     * The first 12 digest bytes as lowercase hex give a stable 24-character key, so rooms are
     * tracked across runs without storing their raw ids.
     */
    private fun hash(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .take(12)
        .joinToString("") { "%02x".format(it) }

    // Numeric values below 1e11 are taken as epoch seconds, larger ones as epoch millis.
    private fun epochMillis(raw: String): Long {
        // For example, 1700000000 is below the limit and becomes 1700000000000.
        raw.toLongOrNull()?.let { return if (it < 100_000_000_000L) it * 1000 else it }
        // Handles ISO-8601 instants that carry a zone, such as a trailing Z.
        runCatching { return Instant.parse(raw).toEpochMilli() }
        runCatching {
            // Zone-less timestamps are read in the device's current time zone.
            return LocalDateTime.parse(raw, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }
        return 0L
    }

    private const val MESSAGE_GROUP_SUMMARY_ID = 7101
}
