/*
 * Inline images and the lightbox with saving to the gallery, opening a file, inline audio
 * and video, participant avatars, and the download rules they rest on.
 */
package com.ixrera.ktalk

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.StubServers

/**
 * Each test starts from the app state that AppTest sets up, then drives the Compose UI through
 * `compose` and checks the results on `model`, the stub servers and the files under `context`.
 */
class AttachmentTest : AppTest() {
    /** Stands in for the system's media store: numbers the inserted rows and keeps their values. */
    class Gallery : ContentProvider() {
        /**
         * A row's index in this list is the number appended to the Uri that insert returned for
         * it, so the first saved picture lives at ".../0".
         */
        val rows = mutableListOf<ContentValues?>()
        override fun onCreate() = true
        /**
         * The path segment is taken from rows.size before the values are added, so inserts are
         * numbered 0, 1, 2 and so on.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "${rows.size}").also { rows.add(values) }
        /**
         * update and delete always report one affected row, and query returns no cursor; the tests
         * only read what was inserted.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 1
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
    }

    @Test
    fun inlineImageOpensLightboxThatSavesToGallery() {
        // Registers Gallery under the media store authority, so the app's insert into MediaStore
        // lands in gallery.rows instead of the system provider.
        val gallery = Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        val picture = ByteArrayOutputStream()
        // The bytes the app writes to the Uri of the first inserted row are captured in `picture`;
        // the "0" matches Gallery's numbering of that row.
        shadowOf(context.contentResolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "0"), picture)
        openRoom("개발팀", "배포 준비 완료했습니다")
        // Scrolls the last scrollable list to the photo message's position in model.messages, so
        // its images are composed and start loading.
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToIndex(model.messages.indexOfFirst { it.id == "m1001-photo" })
        waitFor("inline images") {
            // Both images must be shown: the first is checked by its cache key
            // "message:m1001-photo:0", and two nodes must carry the "사진" description.
            model.mediaCache.get("message:m1001-photo:0") != null && compose.onAllNodesWithContentDescription("사진").fetchSemanticsNodes().size == 2
        }
        waitFor("avatar") { compose.onAllNodesWithContentDescription("이서연").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("사진").onFirst().performClick()
        waitForText("1 / 2")
        compose.onNodeWithText("다음").performClick()
        waitForText("2 / 2")
        // Saving waits until the second image's cache entry (index 1) exists as well as the
        // button, so the saved bytes are that image's.
        waitFor("second image") { nodes("저장").fetchSemanticsNodes().isNotEmpty() && model.mediaCache.get("message:m1001-photo:1") != null }
        compose.onNodeWithText("저장").performClick()
        waitFor("saved") { model.notice == "사진을 갤러리에 저장했습니다." }
        // The written bytes must decode as an image, not just be non-empty; `single()` also fails
        // if more than one row was inserted.
        assertTrue(decodeImage(picture.toByteArray()) != null)
        assertEquals("image/png", gallery.rows.single()!!.getAsString(MediaStore.Images.Media.MIME_TYPE))
    }

    @Test
    fun fileRowOpensTheDownloadedAttachment() {
        openRoom("개발팀", "배포 준비 완료했습니다")
        compose.onNodeWithText("첨부 report.pdf (1KB) 열기").performClick()
        // The viewer intent is only checked after `busy` clears, which is when the download has
        // finished.
        waitFor("viewer") { !model.busy }
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/pdf", intent.type)
        // The file is handed over through the app's FileProvider authority rather than as a raw
        // file path.
        assertEquals("com.ixrera.ktalk.fileprovider", intent.data!!.authority)

        // A 64-character key that the stub does not hold, so the gateway answers 404 and the
        // notice carries that status.
        val missing = ChatMessage("x", "", "inbound", "", "file", "", entityKey = "f".repeat(64), attachments = listOf(MessageAttachment(0, 1)))
        model.openAttachment(context, missing)
        waitFor("failure notice") { model.notice == "첨부파일을 가져오지 못했습니다. (404)" }
    }

    @Test
    fun audioPlaysAndVideoIsDownloadedThenCleanedUp() {
        // Gives every media source a 1000 ms duration and no preparation delay, so MediaPlayer can
        // prepare and play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        openRoom("개발팀", "배포 준비 완료했습니다")
        scrollChatTo(hasText("음성 재생"))
        compose.onNodeWithText("음성 재생").performClick()
        waitForText("일시정지")
        scrollChatTo(hasText("동영상 재생"))
        compose.onNodeWithText("동영상 재생").performClick()
        val directory = File(context.cacheDir, "kakao-attachments")
        waitFor("video file") { directory.listFiles().orEmpty().any { it.name.endsWith(".mp4") } }
        // Opening another room must delete the downloaded .mp4 and .wav files from
        // kakao-attachments.
        compose.onNodeWithText("김민수").performClick()
        waitFor("cleaned up") { directory.listFiles().orEmpty().none { it.name.endsWith(".mp4") || it.name.endsWith(".wav") } }
    }

    @Test
    fun downloadsRefuseNonGatewayMessagesAndLeaveNoPartialFile() {
        waitForText("개발팀")
        // The "local-1" entity key is not a gateway key, so the download is refused with an
        // ApiException before anything is fetched.
        val local = ChatMessage("l", "", "inbound", "", "audio", "", entityKey = "local-1", attachments = listOf(MessageAttachment(0, 1)))
        val error = assertThrows(ApiException::class.java) { runBlocking { model.downloadAttachmentForPlayback(local) } }
        assertEquals("이 첨부파일은 Gateway에 보관되어 있지 않습니다.", error.message)

        // With the stub's shortAttachments flag set, the same download must fail, and afterwards
        // the cache directory must be empty or missing, so no partial file is kept.
        StubServers.control("/stub/flags", """{"shortAttachments": true}""")
        val audio = runBlocking { model.client.messages("1001") }.items.first { it.id == "m1001-audio" }
        assertThrows(Exception::class.java) { runBlocking { model.downloadAttachmentForPlayback(audio) } }
        assertFalse(File(context.cacheDir, "kakao-attachments").listFiles().orEmpty().any())
    }
}
