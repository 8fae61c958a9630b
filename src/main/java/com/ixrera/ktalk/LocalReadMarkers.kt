/*
 * Keeps one read timestamp per room, in epoch milliseconds, in private shared preferences keyed by
 * a hash of the room id. mark parses the incoming text with parseTimestamp and writes only a later
 * value. parseTimestamp turns timestamp text into epoch milliseconds. It tries a plain number,
 * then an ISO-8601 instant, then a "yyyy-MM-dd HH:mm:ss" local time, and returns null if all three
 * fail.
 */
package com.ixrera.ktalk

import android.content.Context
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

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

// Numeric values below the threshold are taken as seconds and scaled to milliseconds.
fun parseTimestamp(raw: String): Long? =
    runCatching {
        // For example, "1700000000" is below the threshold and becomes 1700000000000, while a
        // 13-digit value passes through unchanged.
        raw.toLongOrNull()?.let { if (it < 100_000_000_000L) it * 1000 else it }
            ?: runCatching { Instant.parse(raw).toEpochMilli() }.getOrElse {
                // A value without a zone is read in the system default zone, so the result depends
                // on the device's zone setting.
                LocalDateTime.parse(raw, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                    .atZone(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli()
            }
    }.getOrNull()
