/*
 * Each call builds a new observable Boolean state that starts true.
 */
package com.ixrera.ktalk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DeleteGoogleTooInitial : () -> MutableState<Boolean> {

    override fun invoke() = mutableStateOf(true)
}
