/*
 * Turns ISO date text into a LocalDate, or null, so callers never see a parse exception.
 */
package com.ixrera.ktalk

import java.time.LocalDate

internal object NullableLocalDateParser : (String) -> LocalDate? {
    override fun invoke(value: String): LocalDate? {
        // Blank text goes straight to null without attempting a parse.
        return value.takeIf { it.isNotBlank() }?.let {
            runCatching {
                LocalDate.parse(value)
            }.fold(onSuccess = { it }, onFailure = { null })
        }
    }
}
