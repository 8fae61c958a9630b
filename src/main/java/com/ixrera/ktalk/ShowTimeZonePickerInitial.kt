/*
 * Creates a new observable Boolean state per call, beginning at false.
 */
package com.ixrera.ktalk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShowTimeZonePickerInitial : () -> MutableState<Boolean> {

    override fun invoke() = mutableStateOf(false)
}
