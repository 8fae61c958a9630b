/*
 * Renders the view model's message search results as lazy-list items. Each result becomes a
 * clickable column showing the room name and time, an optional sender line and a snippet, followed
 * by a divider. The list state is read from the model each time the block is invoked. When the
 * model reports further results, a single extra item from messageSearchMoreItem is appended after
 * the results.
 */
package com.ixrera.ktalk

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Because the class implements (LazyListScope) -> Unit, an instance can be passed anywhere a
 * lazy-list content lambda is expected.
 */
internal class MessageSearchResults(
    private val model: KakaoViewModel,
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        val results = model.messageSearchResults
        // Keying items through messageSearchResultKey lets the lazy list keep each row's identity
        // when results are added or reordered.
        lazyColumn.items(
            items = results,
            key = messageSearchResultKey,
        ) { result ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = messageSearchResultClick(model, result))
                    .padding(vertical = 11.dp)
            ) {
                // The room name takes all width left over by weight(1f), so the time always shows
                // in full and a long name is cut with an ellipsis.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        result.roomName,
                        color = ink,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    Text(
                        roomTime(result.createdAt),
                        color = muted,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // A blank sender name drops the sender line entirely rather than leaving an empty
                // row.
                if (result.senderName.isNotBlank()) {
                    Text(
                        result.senderName,
                        color = muted,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // Highlight the query only when the snippet actually contains it
                if (model.messageSearchQuery.isNotBlank() && result.snippet.contains(model.messageSearchQuery, ignoreCase = true)) {
                    HighlightedText(result.snippet, model.messageSearchQuery, ink, MaterialTheme.typography.bodySmall)
                } else {
                    // Without a highlight, the snippet is capped at two lines and ellipsized.
                    Text(
                        result.snippet,
                        color = ink,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            HorizontalDivider(color = dividerColor)
        }
        // The load-more item is only added when more results exist, and it always comes after
        // every loaded result.
        if (model.messageSearchHasMore) {
            lazyColumn.item { messageSearchMoreItem(model) }
        }
    }
}
