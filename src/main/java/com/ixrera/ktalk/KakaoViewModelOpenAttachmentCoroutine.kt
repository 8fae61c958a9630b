/*
 * Downloads an attachment off the main thread, exposes it through a FileProvider URI and launches
 * a viewer app; any failure becomes a notice, and busy is always cleared.
 */
package com.ixrera.ktalk

import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun KakaoViewModel.openAttachmentCoroutine(context: Context, message: ChatMessage) {
    try {
        val downloaded = withContext(Dispatchers.IO) { downloadAttachmentFile(message) }
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            downloaded.file,
        )
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, downloaded.mime)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        context.startActivity(intent)
    } catch (error: Exception) {
        notice = error.message ?: "첨부파일을 열 수 없습니다."
    } finally {
        busy = false
    }
}
