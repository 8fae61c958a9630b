/*
 * Fetches one page of message search results off the main thread and either replaces the shown
 * results or extends them without duplicates. A search generation lets only the latest search
 * write results, errors or the loading flag.
 */
package com.ixrera.ktalk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun KakaoViewModel.runMessageSearch(
    generation: Int,
    append: Boolean,
    offset: Int,
    normalized: String,
    room: String?
) {
    try {
        val page = withContext(Dispatchers.IO) {
            client.searchMessages(normalized, offset, room)
        }
        // A newer search has started; discard this page.
        if (generation != searchGeneration) return
        messageSearchResults = if (append) {
            (messageSearchResults + page.items)
                .distinctBy { it.roomId to it.messageId }
        } else {
            page.items
        }
        // The next offset counts the raw page items, so offset 20 with 10 items gives 30.
        searchOffset = offset + page.items.size
        messageSearchHasMore = page.hasMore
    } catch (error: Exception) {
        if (generation == searchGeneration) {
            messageSearchError = error.message ?: "대화 검색에 실패했습니다."
        }
    } finally {
        if (generation == searchGeneration) {
            messageSearchLoading = false
        }
    }
}
