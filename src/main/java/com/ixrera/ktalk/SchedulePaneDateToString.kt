/*
 * Formats a LocalDate as ISO-8601 year-month-day text through a reusable function object.
 */
package com.ixrera.ktalk

import java.time.LocalDate

object SchedulePaneDateToString : (LocalDate) -> String {

    override fun invoke(date: LocalDate): String {
        return date.toString()
    }
}
