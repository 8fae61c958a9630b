/*
 * Produces a separate Boolean Compose state per call, starting as false.
 */
package com.ixrera.ktalk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object RecurrenceMenuInitial : () -> MutableState<Boolean> {

    override fun invoke() = mutableStateOf(false)
}
