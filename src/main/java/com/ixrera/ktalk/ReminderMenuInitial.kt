/*
 * Every invocation yields its own mutable Boolean state, initially false.
 */
package com.ixrera.ktalk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ReminderMenuInitial : () -> MutableState<Boolean> {

    override fun invoke() = mutableStateOf(false)
}
