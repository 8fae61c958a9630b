/*
 * Builds the accessibility semantics for one schedule day cell. The spoken text is the label from
 * scheduleDayLabel for the date and zone, followed by that day's OSCH and Google counts, and the
 * cell's selected flag is exposed as well.
 */
package com.ixrera.ktalk

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected

import java.time.LocalDate
import java.time.ZoneId

class SchedulePaneDescription(
    private val selected: Boolean,
    private val date: LocalDate,
    private val zone: ZoneId,
    private val oschCounts: Map<LocalDate, Int>,
    private val googleCounts: Map<LocalDate, Int>,
) : (SemanticsPropertyReceiver) -> Unit {

    override fun invoke(semantics: SemanticsPropertyReceiver) {
        val text = buildString {
            append(scheduleDayLabel(date, zone))
            // A date missing from either map counts as zero, so an empty map still produces "0건"
            // for that source.
            val oschCount = oschCounts[date] ?: 0
            val googleCount = googleCounts[date] ?: 0
            append(", OSCH ${oschCount}건, Google ${googleCount}건")
        }
        semantics.contentDescription = text
        semantics.selected = selected
    }
}
