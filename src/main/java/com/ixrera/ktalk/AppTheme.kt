/*
 * Backs the dark flag with Compose mutable state, so composables reading it recompose after a set.
 */
package com.ixrera.ktalk

import androidx.compose.runtime.mutableStateOf

/** 앱 전역 다크 테마 상태. */
object AppTheme {
    private val darkState = mutableStateOf(false)
    var dark: Boolean
        get() = darkState.value
        set(value) {
            darkState.value = value
        }
}
