/*
 * Handles a tap on a day cell: it always selects the tapped date, and when the cell belongs to an
 * adjacent month it also switches the shown month through showMonth.
 */
package com.ixrera.ktalk

import androidx.compose.runtime.MutableState

import java.time.LocalDate
import java.time.YearMonth

class SchedulePaneDayClick(
    private val date: LocalDate,
    private val inMonth: Boolean,
    private val selectedDate: MutableState<LocalDate>,
    private val month: MutableState<YearMonth>,
) : () -> Unit {

    override fun invoke() {
        // Assigned before showMonth so that it receives the already-updated selection state.
        selectedDate.value = date
        // A day from an adjacent month also switches the displayed month
        if (!inMonth) {
            showMonth(month, selectedDate, YearMonth.from(date))
        }
    }
}
