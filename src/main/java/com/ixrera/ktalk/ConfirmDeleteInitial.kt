/*
 * Each call builds a new observable Boolean state that starts false.
 */
package com.ixrera.ktalk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ConfirmDeleteInitial : () -> MutableState<Boolean> {

    override fun invoke() = mutableStateOf(false)
}
