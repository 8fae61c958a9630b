/*
 * Writes image bytes to the gallery through writeImageToGallery and returns its success flag.
 */
package com.ixrera.ktalk

import android.content.Context

internal suspend fun saveImageBytes(context: Context, bytes: ByteArray): Boolean = writeImageToGallery(context, bytes)
