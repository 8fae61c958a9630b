/*
 * Fills a lazy grid with one tile per visible sticker. Because the class is itself a LazyGridScope
 * function, it can be passed wherever grid content is expected. Each tile reads its favorite flag
 * from the model and gets toggle and send callbacks.
 */
package com.ixrera.ktalk

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class StickerGridContent(
    private val visibleStickers: List<KakaoSticker>,
    private val model: KakaoViewModel,
    private val onSendSticker: (KakaoSticker) -> Unit,
    private val emojiPickerVisible: MutableState<Boolean>
) : (LazyGridScope) -> Unit {

    override fun invoke(scope: LazyGridScope) {
        // Items are keyed by sticker id so each tile's state follows its sticker when the list
        // changes, which requires ids to be unique.
        scope.items(
            visibleStickers.size,
            key = { visibleStickers[it].id }
        ) { index ->
            val sticker = visibleStickers[index]
            val isFavorite = model.isStickerFavorite(sticker.id)
            // The remember keyed on the sticker and onSendSticker keeps one send lambda across
            // recompositions until either key changes; the picker closes before the send callback
            // runs.
            StickerPickerTile(
                sticker,
                model,
                true,
                isFavorite,
                { model.toggleStickerFavorite(sticker.id) },
                remember(sticker, onSendSticker) {
                    {
                        emojiPickerVisible.value = false
                        onSendSticker(sticker)
                    }
                }
            )
        }
    }
}
