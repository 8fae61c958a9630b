/*
 * Turns timestamp text into epoch milliseconds. It tries a plain number, then an ISO-8601 instant,
 * then a "yyyy-MM-dd HH:mm:ss" local time, and returns null if all three fail.
 */
package com.ixrera.ktalk

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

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
