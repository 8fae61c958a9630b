/*
 * Reads a picked content Uri off the main thread, cleans its display name and sends it through the
 * model as base64 photo or file media. Too-large, empty or unreadable input ends in a notice
 * instead.
 */
package com.ixrera.ktalk

import android.content.Context
import android.net.Uri
import android.util.Base64

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendPickedMedia(model: KakaoViewModel, context: Context, uri: Uri) {
    try {
        val prepared = withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            val rawName = queryDisplayName(resolver, uri) ?: "attachment"
            // Any character other than letters, digits, dot, underscore, hyphen or space becomes
            // an underscore, then the name is cut to 120 characters, e.g. "a/b.png" becomes
            // "a_b.png".
            val name = rawName.replace(Regex("[^A-Za-z0-9._\\- ]"), "_").take(120)
            val mime = resolver.getType(uri) ?: "application/octet-stream"
            // null when the stream exceeds the 64 MB limit
            val data = resolver.openInputStream(uri)?.use { input ->
                readBoundedBytes(input, 64 * 1024 * 1024)
            }
            PickedMedia(name, mime, data)
        }
        val bytes = prepared.bytes
        // Null also covers a resolver that returned no stream at all.
        if (bytes == null) {
            model.showMediaNotice("파일은 64MB 이하만 보낼 수 있습니다.")
            return
        }
        if (bytes.isEmpty()) {
            model.showMediaNotice("빈 파일은 보낼 수 없습니다.")
            return
        }
        val base64 = withContext(Dispatchers.IO) {
            Base64.encodeToString(
                bytes,
                Base64.NO_WRAP
            )
        }
        // Only MIME types starting with "image/" go as photo, e.g. "image/png"; "application/pdf"
        // goes as file.
        val type = if (prepared.mime.startsWith("image/")) "photo" else "file"
        model.sendMedia(type, prepared.name, base64)
    } catch (error: CancellationException) {
        // cancellation must propagate to the coroutine
        throw error
    } catch (_: Exception) {
        // Any other exception, including resolver failures inside the IO block, ends in this one
        // notice.
        model.showMediaNotice("파일을 읽을 수 없습니다.")
    }
}
