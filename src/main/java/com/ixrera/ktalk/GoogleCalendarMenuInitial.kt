/*
 * Returns a fresh Compose mutable state on every call, initially false.
 */
package com.ixrera.ktalk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object GoogleCalendarMenuInitial : () -> MutableState<Boolean> {

    override fun invoke() = mutableStateOf(false)
}
