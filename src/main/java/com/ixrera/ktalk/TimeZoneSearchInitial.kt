/*
 * Each call builds a new observable String state holding no text.
 */
package com.ixrera.ktalk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object TimeZoneSearchInitial : () -> MutableState<String> {

    override fun invoke() = mutableStateOf("")
}
