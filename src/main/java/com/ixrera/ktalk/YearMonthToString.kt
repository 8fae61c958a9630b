/*
 * Saves a YearMonth as its ISO year-month text inside a Compose Saver; the SaverScope is ignored.
 */
package com.ixrera.ktalk

import androidx.compose.runtime.saveable.SaverScope
import java.time.YearMonth

internal object YearMonthToString : (SaverScope, YearMonth) -> String {
    override fun invoke(saverScope: SaverScope, yearMonth: YearMonth): String {
        return yearMonth.toString()
    }
}
