/*
 * The dark toggle recolours the screen; the self-updater offers a newer release,
 * downloads it through DownloadManager and opens the installer only for a file whose size and
 * SHA-256 match the pinned release, deleting one that does not.
 */
package com.ixrera.ktalk

import android.app.DownloadManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode lets the decor view draw into a bitmap with real colours, so the theme test
 * reads one pixel near the bottom-left corner. AppTheme.dark is reset after each test so dark mode
 * does not carry over. downloadAndFinish presses update, reads the download id the app saved in
 * app_update, and checks the request's URL. It then writes the file itself under the name the app
 * checks and broadcasts completion. The update test runs it first with corrupt bytes, then with
 * the release fetched from that URL.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeAndUpdateTest : AppTest() {
    @After
    fun light() { AppTheme.dark = false }

    private fun pixelNearBottomLeft(): Int {
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(8, view.height - 8)
    }

    @Test
    fun darkToggleRecoloursTheScreen() {
        waitForText("개발팀")
        // Light mode paints that corner white; dark mode paints it 0xFF1B1F23.
        assertEquals(0xFFFFFFFF.toInt(), pixelNearBottomLeft())
        compose.onNodeWithText("다크 모드").performClick()
        waitForText("라이트 모드")
        assertEquals(0xFF1B1F23.toInt(), pixelNearBottomLeft())
    }

    private fun downloadAndFinish(bytes: ByteArray?) {
        compose.onNodeWithText("업데이트").performClick()
        val id = context.getSharedPreferences("app_update", 0).getLong("download_id", -1)
        val request = shadowOf(context.getSystemService(DownloadManager::class.java)).getRequest(id)
        val url = shadowOf(request).uri.toString()
        assertEquals("https://updates.example/downloads/chat-tablet-94.apk", url)
        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "osch-chat-94.apk").writeBytes(bytes ?: URL(url).readBytes())
        context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    }

    @Test
    fun updateIsVerifiedBeforeTheInstallerOpens() {
        waitForText("새 버전 1.3.47을(를) 설치할 수 있습니다.")
        downloadAndFinish("손상된 파일".toByteArray())
        waitFor("mismatch") { model.updateMessage == "업데이트 파일이 올바르지 않아 삭제했습니다. 다시 시도해 주세요." }
        // A file that fails verification must be gone from disk.
        assertFalse(File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "osch-chat-94.apk").exists())

        // A new check offers the release again after the failed download.
        model.checkForUpdate()
        waitForText("새 버전 1.3.47을(를) 설치할 수 있습니다.")
        downloadAndFinish(null)
        // Success clears the message and starts the installer activity.
        waitFor("installer") { model.updateMessage == null && shadowOf(context).peekNextStartedActivity() != null }
        val installer = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
    }
}
