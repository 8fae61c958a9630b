/*
 * Fills a lazy list with one full-width text button per entry of zones, in list order, each
 * showing scheduleZoneLabel of its zone id aligned to the start. A click runs a ZoneButtonClick
 * built from that row's zone id and the same timeZoneId and showTimeZonePicker states the caller
 * passed in.
 */
package com.ixrera.ktalk

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

/**
 * LazyColumn content for the time-zone picker list. Each row is a full-width
 * text button with a start-aligned zone label.
 */
internal class ZoneListContent(
    private val zones: List<String>,
    private val timeZoneId: MutableState<String>,
    private val showTimeZonePicker: MutableState<Boolean>,
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) = with(lazyColumn) {
        // Compose requires the keys ZoneKey yields to be unique within the list, or the lazy list
        // throws.
        items(zones, key = ZoneKey) { zoneId ->
            TextButton(
                onClick = remember(timeZoneId, zoneId, showTimeZonePicker) {
                    // Remembering on all three inputs reuses one handler across recompositions and
                    // rebuilds it only when the row's zone or a state object changes.
                    ZoneButtonClick(zoneId, timeZoneId, showTimeZonePicker)
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    text = scheduleZoneLabel(zoneId),
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Start,
                )
            }
        }
    }
}
