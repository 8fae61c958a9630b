/*
 * Parts of the search results list: the row key, the click that opens a hit's room, the text with
 * the query marked and the item that loads the next page.
 */
package com.ixrera.ktalk

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

internal val messageSearchResultKey = { result: MessageSearchResult -> "${result.roomId}/${result.messageId}" }

/** Opens the hit's room from the current room list and closes the search. */
internal fun messageSearchResultClick(model: KakaoViewModel, result: MessageSearchResult): () -> Unit = {
    (model.roomState as? RoomState.Ready)?.rooms?.firstOrNull { it.id == result.roomId }?.let { room ->
        model.searchOpen = false
        model.select(room)
    } ?: run { model.notice = "대화방을 찾을 수 없습니다." }
}

/** Every case-insensitive match of query in text on the highlight background. */
@Composable
internal fun HighlightedText(text: String, query: String, color: Color, style: TextStyle) {
    val marked = buildAnnotatedString {
        var start = 0
        while (query.isNotEmpty()) {
            val hit = text.indexOf(query, start, ignoreCase = true)
            if (hit < 0) break
            append(text.substring(start, hit))
            withStyle(SpanStyle(background = highlightBg)) { append(text.substring(hit, hit + query.length)) }
            start = hit + query.length
        }
        append(text.substring(start))
    }
    Text(marked, color = color, style = style, maxLines = 2)
}

@Composable
internal fun messageSearchMoreItem(model: KakaoViewModel) {
    TextButton(onClick = { model.loadMoreSearchResults() }, enabled = !model.messageSearchLoading, modifier = Modifier.fillMaxWidth()) {
        Text(if (model.messageSearchLoading) "불러오는 중…" else "검색 결과 더 보기", color = linkColor)
    }
}
