/*
 * The emoji and sticker picker (favourites, readiness, sending a sticker), sending a
 * picked file and its notices, and reacting to a message.
 */
package com.ixrera.ktalk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StubServers

class ComposerTest : AppTest() {
    /**
     * The hash that the sticker labelled 반가워요 carries; it is compared with the sent message's
     * emoticonSha256.
     */
    private val greeting = "2222222222222222222222222222222222222222222222222222222222222222"

    @Test
    fun emojiGoesIntoTextAndFavouriteStickerIsSent() {
        openRoom("김민수", "내일 점심 같이 해요")
        compose.onNode(hasSetTextAction()).performTextInput("ㅎㅎ")
        compose.onNodeWithText("이모티콘").performClick()
        // The emoji is inserted at the cursor, after "ㅎㅎ", and the "!" typed afterwards follows
        // it, giving "ㅎㅎ😀!".
        compose.onNodeWithText("😀").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("!")
        val field = compose.onNode(hasSetTextAction()).fetchSemanticsNode()
        assertEquals("ㅎㅎ😀!", field.config[SemanticsProperties.EditableText].text)
        compose.onNodeWithText("스티커").performClick()
        // The sticker tab waits until all three stickers have loaded and readiness reports ready.
        waitFor("stickers") { model.stickers.size == 3 && model.stickerReadiness?.ready == true }
        compose.onNodeWithContentDescription("즐겨찾기 고마워요").performClick()
        // Marking 고마워요 as a favourite moves it to the front of sortedStickers.
        assertEquals("고마워요", model.sortedStickers().first().label)
        // Favourites are stored in the "sticker_favorites_v1" preferences under "ids", with the
        // newly favourited sticker's id first.
        assertTrue(context.getSharedPreferences("sticker_favorites_v1", 0).getString("ids", "")!!.startsWith("4444"))
        compose.onNodeWithContentDescription("반가워요").performClick()
        waitFor("sticker delivered") { model.messages.any { it.emoticonSha256 == greeting } }
        assertEquals("sticker", serverMessages("1002").last().getString("kind"))
        // The sent sticker must also reach the local cache as the room's last message.
        waitFor("sticker cached") { LocalMessageCache(context).readMessages("1002").lastOrNull()?.emoticonSha256 == greeting }
    }

    @Test
    fun stickersAreHeldBackWhileTheRoomIsNotReady() {
        // With the stubs reporting stickers as not ready, the picker shows the reason, a tapped
        // sticker gives a notice, and the room keeps its 2 seeded messages.
        StubServers.control("/stub/flags", """{"stickersNotReady": true}""")
        openRoom("김민수", "내일 점심 같이 해요")
        compose.onNodeWithText("이모티콘").performClick()
        compose.onNodeWithText("스티커").performClick()
        waitForText("이모티콘을 보낼 수 없습니다: 발신 기기가 준비되지 않았습니다.")
        waitFor("stickers") { model.stickers.isNotEmpty() }
        compose.onNodeWithContentDescription("반가워요").performClick()
        waitFor("notice") { model.notice == "발신 기기가 준비되지 않았습니다." }
        assertEquals(2, serverMessages("1002").size)
    }

    @Test
    fun pickedFileIsSentAndShownAsAttachment() {
        openRoom("김민수", "내일 점심 같이 해요")
        // The name is made only of Hangul, and the stub stores it as "___.txt", with one
        // underscore for each of the three characters.
        val file = File(context.cacheDir, "회의록.txt").apply { writeText("회의록 내용") }
        compose.onNodeWithText("첨부").performClick()
        val shadow = shadowOf(compose.activity)
        // The attach button asks for a file with ACTION_GET_CONTENT, and the test answers that
        // request itself.
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // The result is delivered on the UI thread, as the system would deliver it.
        compose.runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        // The file content is 16 bytes in UTF-8, yet the row shows (1KB).
        waitForText("첨부 ___.txt (1KB) 열기")
        val sent = serverMessages("1002").last()
        assertEquals("file", sent.getString("kind"))
        assertEquals("___.txt", sent.getJSONObject("attachment").getString("name"))
    }

    @Test
    fun emptyAndUnreadableFilesShowTheirNotices() {
        openRoom("김민수", "내일 점심 같이 해요")
        val empty = File(context.cacheDir, "empty.bin").apply { writeBytes(ByteArray(0)) }
        // sendPicked is called directly; a zero-byte file must be refused with its own notice.
        model.sendPicked(context, Uri.fromFile(empty))
        waitFor("empty notice") { model.notice == "빈 파일은 보낼 수 없습니다." }
        // The file was never created, so reading it fails.
        model.sendPicked(context, Uri.fromFile(File(context.cacheDir, "missing.bin")))
        waitFor("unreadable notice") { model.notice == "파일을 읽을 수 없습니다." }
        // Neither file reached the server, so the room still holds its 2 seeded messages.
        assertEquals(2, serverMessages("1002").size)
    }

    @Test
    fun reactionIsSentAndShownAsMine() {
        openRoom("김민수", "내일 점심 같이 해요")
        compose.onAllNodesWithText("내일 점심 같이 해요").onLast().performTouchInput { longClick() }
        compose.onNodeWithText("반응").performClick()
        compose.onNodeWithText("엄지척").performClick()
        waitForText("엄지척 1")
        // The reaction added from this device is flagged as the user's own.
        assertTrue(model.messages.first { it.id == "m1002-a" }.reactions.single().isMine)
        openRoom("개발팀", "배포 준비 완료했습니다")
        // Leaving and reopening the room reloads it, and the reaction must still show and also be
        // in the cache.
        openRoom("김민수", "내일 점심 같이 해요")
        waitForText("엄지척 1")
        waitFor("reaction cached") { LocalMessageCache(context).readMessages("1002").first { it.id == "m1002-a" }.reactions.isNotEmpty() }

        // The message id is unknown to the stub, so the reaction fails with a notice.
        model.react(ChatMessage("no-such-message", "", "inbound", "", "text", ""), ReactionChoices[0])
        waitFor("reaction error") { model.notice == "반응 대상 메시지를 찾을 수 없습니다." }
    }
}
