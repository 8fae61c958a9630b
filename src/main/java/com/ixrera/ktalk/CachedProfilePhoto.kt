/*
 * Profile photo bytes paired with a flag marking them as stale.
 */
package com.ixrera.ktalk

data class CachedProfilePhoto(val bytes: ByteArray, val stale: Boolean)
