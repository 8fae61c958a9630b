/*
 * Keeps texts that are queued for sending but not yet accepted by the bridge, as a JSON array
 * string in private preferences identified by intentId, so a send interrupted by a crash or a lost
 * connection is retried by flushOutbox. Each change rewrites the whole list inside
 * synchronized(this).
 */
package com.ixrera.ktalk

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class OutboxStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences("outbox_v1", Context.MODE_PRIVATE)

    fun list(): List<PendingSend> = runCatching {
        val array = JSONArray(preferences.getString("items", "[]") ?: "[]")
        (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val intentId = item.optString("intentId")
            val roomId = item.optString("roomId")
            if (intentId.isBlank() || roomId.isBlank()) return@mapNotNull null
            PendingSend(
                roomId = roomId,
                text = item.optString("text"),
                intentId = intentId,
                replyMessageId = item.optString("replyMessageId").ifBlank { null },
                replySenderId = item.optString("replySenderId").ifBlank { null },
                replyType = if (item.has("replyType")) item.optInt("replyType") else null,
                createdAt = item.optLong("createdAt"),
            )
        }
    }.getOrDefault(emptyList())

    fun add(entry: PendingSend) = synchronized(this) {
        write(list().filterNot { it.intentId == entry.intentId } + entry)
    }

    fun remove(intentId: String) = synchronized(this) {
        write(list().filterNot { it.intentId == intentId })
    }

    private fun write(entries: List<PendingSend>) {
        val array = JSONArray()
        entries.forEach { entry ->
            val item = JSONObject().put("roomId", entry.roomId).put("text", entry.text)
                .put("intentId", entry.intentId).put("createdAt", entry.createdAt)
            entry.replyMessageId?.let { item.put("replyMessageId", it) }
            entry.replySenderId?.let { item.put("replySenderId", it) }
            entry.replyType?.let { item.put("replyType", it) }
            array.put(item)
        }
        preferences.edit().putString("items", array.toString()).commit()
    }
}
