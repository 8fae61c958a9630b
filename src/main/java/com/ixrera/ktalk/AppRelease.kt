/*
 * Describes a release package with its URL and SHA-256 digest; sizeBytes defaults to -1.
 */
package com.ixrera.ktalk

data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long = -1,
)
