/*
 * One sticker in the picker: its image (loaded through StickerImageLoader, the label while it
 * loads or when it has none), a star that marks it as a favourite, and a tap that sends it.
 */
package com.ixrera.ktalk

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows one sticker and reports taps to the caller: onSend for the tile and onToggleFavorite for
 * the star. The favourite flag is read from isFavorite, not held here.
 */
@Composable
internal fun StickerPickerTile(
    sticker: KakaoSticker,
    model: KakaoViewModel,
    enabled: Boolean,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onSend: () -> Unit,
) {
    // Keyed on sticker.id, so a tile reused for another sticker starts empty instead of showing
    // the old image.
    val image = remember(sticker.id) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(sticker.id) {
        // Loads off the main thread. A failed load, or a null from decodeImage, leaves the image
        // null.
        image.value = withContext(Dispatchers.IO) {
            StickerImageLoader(model, sticker).run().getOrNull()?.let(::decodeImage)?.asImageBitmap()
        }
    }
    // A disabled tile is drawn at 40 % opacity and ignores taps.
    Box(
        Modifier.padding(4.dp).aspectRatio(1f).clip(RoundedCornerShape(8.dp)).background(mediaPlaceholderBg)
            .alpha(if (enabled) 1f else 0.4f)
            .semantics { contentDescription = sticker.label }
            .clickable(enabled = enabled, onClick = onSend),
        contentAlignment = Alignment.Center,
    ) {
        // The label stands in for the image until it loads, and stays if loading fails.
        image.value?.let { Image(it, null, Modifier.fillMaxSize().padding(6.dp)) } ?: Text(sticker.label, color = muted)
        // The star has its own clickable that does not depend on enabled, so the favourite can
        // still be toggled on a dimmed tile.
        Text(
            if (isFavorite) "★" else "☆",
            color = if (isFavorite) warningText else muted,
            modifier = Modifier.align(Alignment.TopEnd).semantics { contentDescription = "즐겨찾기 ${sticker.label}" }
                .clickable(onClick = onToggleFavorite).padding(4.dp),
        )
    }
}
