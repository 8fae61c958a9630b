/*
 * Keeps one read timestamp per room, in epoch milliseconds, in private shared preferences keyed by
 * a hash of the room id. mark parses the incoming text with parseTimestamp and writes only a later
 * value.
 */
package com.ixrera.ktalk

import android.content.Context
import java.security.MessageDigest

class LocalReadMarkers(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences("local_read_markers", Context.MODE_PRIVATE)

    /**
     * The default zero, and any non-positive value, reads as no marker.
     */
    fun read(roomId: String): Long? = preferences.getLong(key(roomId), 0L).takeIf { it > 0L }

    // Only moves the marker forward, never back.
    fun mark(roomId: String, timestamp: String) {
        // Text that cannot be parsed is ignored and leaves the stored marker unchanged.
        val next = parseTimestamp(timestamp) ?: return
        val current = read(roomId) ?: 0L
        if (next > current) {
            preferences.edit().putLong(key(roomId), next).apply()
        }
    }

    fun clearAll() {
        // Removes every room's marker at once.
        preferences.edit().clear().apply()
    }

    // Preference key is the hex SHA-256 of the room id.
    private fun key(roomId: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(roomId.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
