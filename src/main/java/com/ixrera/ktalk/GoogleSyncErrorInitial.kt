/*
 * Each call builds a new nullable String state that starts null.
 */
package com.ixrera.ktalk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object GoogleSyncErrorInitial : () -> MutableState<String?> {

    override fun invoke() = mutableStateOf<String?>(null)
}
