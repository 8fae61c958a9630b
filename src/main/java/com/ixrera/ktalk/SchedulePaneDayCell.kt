/*
 * Adds one grid item per entry of visibleDates, each drawn as a 38dp column holding a circled day
 * number above a row of small marker dots. The month and selectedDate values are read and written
 * through delegates over the caller's MutableState objects, so a tap in one cell recomposes every
 * cell with the new selection or month. Per-date numbers come from three maps keyed by date, with
 * a missing key counted as zero. The oschCounts and googleCounts maps drive the coloured dots and
 * the accessibility text, while eventCounts only decides whether the placeholder dot is drawn.
 */
package com.ixrera.ktalk

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

internal fun LazyGridScope.schedulePaneDayCells(
    visibleDates: List<LocalDate>,
    zone: ZoneId,
    eventCounts: Map<LocalDate, Int>,
    monthState: MutableState<YearMonth>,
    selectedDateState: MutableState<LocalDate?>,
    oschCounts: Map<LocalDate, Int>,
    googleCounts: Map<LocalDate, Int>,
) {
    // Assigning these delegated locals writes straight into monthState and selectedDateState,
    // which is how the click handler changes state owned outside this function.
    var month by monthState
    var selectedDate by selectedDateState

    items(visibleDates) { date ->
        val inMonth = YearMonth.from(date) == month
        val selected = date == selectedDate
        // Today is recomputed from zone each time a cell composes, so it follows the given zone
        // rather than the device default.
        val today = date == LocalDate.now(zone)
        val total = eventCounts[date] ?: 0
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp)
                .semantics {
                    // This mirrors the filled circle below, so accessibility services report the
                    // same selection that is drawn.
                    this.selected = selected
                    contentDescription = dayContentDescription(
                        date = date,
                        zone = zone,
                        oschCount = oschCounts[date] ?: 0,
                        googleCount = googleCounts[date] ?: 0,
                    )
                }
                .clickable(
                    onClick = {
                        // Tapping a day outside the shown month also jumps to that month;
                        // tapping the selected day clears the selection.
                        when {
                            // The out-of-month case is checked first, so a tap on a day from
                            // another month always selects it and moves the month, and never
                            // clears the selection.
                            !inMonth -> {
                                selectedDate = date
                                month = YearMonth.from(date)
                            }
                            // Because the earlier branch already handled other months, this branch
                            // only ever clears an in-month day that was selected.
                            selectedDate == date -> {
                                selectedDate = null
                            }
                            else -> {
                                selectedDate = date
                            }
                        }
                    },
                ),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(if (selected) kakaoYellow else Color.Transparent)
                    .then(
                        if (today && !selected) {
                            // The today ring is drawn only on an unselected day, because on a
                            // selected day the filled circle already marks it; the bare Modifier
                            // leaves the chain unchanged.
                            Modifier.border(1.dp, linkColor, CircleShape)
                        } else {
                            Modifier
                        }
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = date.dayOfMonth.toString(),
                    style = MaterialTheme.typography.labelSmall,
                    color = when {
                        // Colour precedence runs top to bottom: fading for other months wins over
                        // selection, then java.time day-of-week values 6 and 7 (Saturday and
                        // Sunday) get their own colours.
                        !inMonth -> muted.copy(alpha = 0.45f)
                        selected -> kakaoInk
                        date.dayOfWeek.value == 6 -> linkColor
                        date.dayOfWeek.value == 7 -> errorColor
                        else -> ink
                    },
                    fontWeight = if (selected || today) FontWeight.Bold else FontWeight.Normal,
                )
            }
            Row(
                modifier = Modifier.padding(top = 1.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each source adds its own 4dp dot, so a day with both kinds of event shows two
                // dots 2dp apart, and a day with neither shows none here.
                if ((oschCounts[date] ?: 0) > 0) {
                    Box(
                        Modifier
                            .size(4.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF435F6D)),
                    )
                }
                if ((googleCounts[date] ?: 0) > 0) {
                    Box(
                        Modifier
                            .size(4.dp)
                            .clip(CircleShape)
                            .background(linkColor),
                    )
                }
                // Invisible placeholder dot so days without events keep the marker row's height.
                if (total == 0) {
                    Box(
                        Modifier
                            .size(4.dp)
                            .clip(CircleShape)
                            .background(Color.Transparent),
                    )
                }
            }
        }
    }
}
