/*
 * The time zone picker's row key and row click: the zone id is the key, and a click picks the
 * zone and closes the picker.
 */
package com.ixrera.ktalk

import androidx.compose.runtime.MutableState

internal object ZoneKey : (String) -> Any {
    override fun invoke(zoneId: String): Any = zoneId
}

internal class ZoneButtonClick(
    private val zoneId: String,
    private val timeZoneId: MutableState<String>,
    private val showPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        timeZoneId.value = zoneId
        showPicker.value = false
    }
}
