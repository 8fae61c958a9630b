/*
 * Message search over all rooms or the open one, further pages, and a hit opening its room.
 */
package com.ixrera.ktalk

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/**
 * Searches the paired app's messages and checks the model's search state: results, loading,
 * hasMore and offset. search replaces the text of the one editable field and presses the last node
 * labelled with the search word, since that label also names the button that opened the pane.
 * Further pages are requested by calling model.loadMoreSearchResults() on the UI thread.
 */
class SearchTest : AppTest() {
    private fun search(query: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(query)
        compose.onAllNodesWithText("검색").onLast().performClick()
    }

    @Test
    fun hitOpensItsRoom() {
        waitForText("개발팀")
        compose.onNodeWithText("검색").performClick()
        search("점심")
        waitFor("results") { model.messageSearchResults.isNotEmpty() }
        assertEquals(listOf("m1002-a"), model.messageSearchResults.map { it.messageId })
        compose.onAllNodesWithText("김민수").onLast().performClick()
        waitFor("room opened") { model.selectedRoom?.id == "1002" && !model.searchOpen }
        waitFor("messages") { model.messages.any { it.id == "m1002-a" } }
    }

    @Test
    fun pagesAppendWithoutDuplicatesAndEmptyStatesShow() {
        openRoom("개발팀", "배포 준비 완료했습니다")
        compose.onNodeWithText("검색").performClick()
        search("   ")
        // A blank query must leave no results and no loading state; the stub would answer it with
        // 400.
        assertEquals(0, model.messageSearchResults.size)
        assertFalse(model.messageSearchLoading)
        search("없는 말")
        waitForText("검색 결과가 없습니다.")
        search("이전 메시지")
        // The stub returns at most 50 hits per page.
        waitFor("first page") { model.messageSearchResults.size == 50 && model.messageSearchHasMore }
        compose.runOnUiThread { model.loadMoreSearchResults() }
        waitFor("second page") { model.messageSearchResults.size == 100 }
        compose.runOnUiThread { model.loadMoreSearchResults() }
        // The 130 hits arrive as 50, 50 and 30. After offset 100, the stub reports no more, since
        // 100 + 50 is not below 130.
        waitFor("last page") { model.messageSearchResults.size == 130 && !model.messageSearchHasMore }
        assertEquals(130, model.messageSearchResults.distinctBy { it.messageId }.size)
        // The offset counts what arrived, 130, rather than three pages of 50.
        assertEquals(130, model.searchOffset)

        compose.onNodeWithText("개발팀에서만 검색").performClick()
        search("점심")
        // Scoped to this room, a query that hits only in another room finds nothing.
        waitForText("검색 결과가 없습니다.")
    }
}
