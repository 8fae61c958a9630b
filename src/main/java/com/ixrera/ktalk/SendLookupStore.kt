/*
 * Keeps pending send lookups as a JSON array string in private preferences, identified by
 * intentId. Each change reads the whole list, edits it and rewrites it inside synchronized(this),
 * and write then prunes old and surplus entries.
 */
package com.ixrera.ktalk

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class SendLookupStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences("send_lookup_v1", Context.MODE_PRIVATE)

    /**
     * Any parse error gives an empty list; objects with a blank intentId or roomId are skipped,
     * receiptId falls back to intentId, kind to "text" and createdAt to 0, which write later drops
     * as too old.
     */
    fun list(): List<PendingLookup> = runCatching {
        val array = JSONArray(preferences.getString("items", "[]") ?: "[]")
        buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val intentId = item.optString("intentId")
                val roomId = item.optString("roomId")
                if (intentId.isBlank() || roomId.isBlank()) continue
                add(
                    PendingLookup(
                        intentId = intentId,
                        receiptId = item.optString("receiptId", intentId),
                        roomId = roomId,
                        localId = item.optString("localId"),
                        kind = item.optString("kind", "text"),
                        createdAt = item.optLong("createdAt"),
                        guardKey = item.optString("guardKey"),
                    ),
                )
            }
        }
    }.getOrDefault(emptyList())

    fun add(entry: PendingLookup) = synchronized(this) {
        // Re-adding an intentId moves it to the end, so it counts as newest for the 100-entry cap.
        write(list().filterNot { it.intentId == entry.intentId } + entry)
    }

    fun updateReceipt(intentId: String, receiptId: String) = synchronized(this) {
        // An unknown intentId changes nothing, but the list is still rewritten and pruned.
        write(list().map { if (it.intentId == intentId) it.copy(receiptId = receiptId) else it })
    }

    fun remove(intentId: String) = synchronized(this) {
        write(list().filterNot { it.intentId == intentId })
    }

    fun clear() = synchronized(this) {
        preferences.edit().remove("items").apply()
    }

    private fun write(entries: List<PendingLookup>) {
        // Keep entries from the last 7 days, at most the newest 100
        val cutoff = System.currentTimeMillis() - 604_800_000L
        val array = JSONArray()
        // The cap follows list order, not createdAt: with 130 recent entries, the first 30 are
        // dropped.
        entries.filter { it.createdAt >= cutoff }
            .takeLast(100)
            .forEach { entry ->
                array.put(
                    JSONObject()
                        .put("intentId", entry.intentId)
                        .put("receiptId", entry.receiptId)
                        .put("roomId", entry.roomId)
                        .put("localId", entry.localId)
                        .put("kind", entry.kind)
                        .put("createdAt", entry.createdAt)
                        .put("guardKey", entry.guardKey),
                )
            }
        preferences.edit().putString("items", array.toString()).apply()
    }
}
