/*
 * Each call returns a new mutable Boolean state set false.
 */
package com.ixrera.ktalk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SavingInitial : () -> MutableState<Boolean> {

    override fun invoke() = mutableStateOf(false)
}
