/*
 * SHA-256 of a string's UTF-8 bytes as 64 lowercase hex characters.
 */
package com.ixrera.ktalk

import java.security.MessageDigest

fun String.sha256Hex(): String =
    MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8)).joinToString("") { HexByte(it) }
