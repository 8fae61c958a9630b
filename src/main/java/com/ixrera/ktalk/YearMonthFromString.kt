/*
 * Reverses YearMonthToString by parsing ISO year-month text, returning null instead of throwing on
 * bad input.
 */
package com.ixrera.ktalk

import java.time.YearMonth

internal object YearMonthFromString : (String) -> YearMonth? {
    override fun invoke(text: String): YearMonth? {
        return runCatching {
            YearMonth.parse(text)
        }.fold(onSuccess = { it }, onFailure = { null })
    }
}
