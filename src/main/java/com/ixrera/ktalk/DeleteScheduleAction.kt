/*
 * Hides the confirmation, raises saving, then asks the model to delete item.id, and also the
 * Google copy when deleteGoogleToo is true.
 */
package com.ixrera.ktalk

import androidx.compose.runtime.MutableState

/** Confirmed delete — tells the view model and passes null back on success. */
internal class DeleteScheduleAction(
    private val model: KakaoViewModel,
    private val item: OschSchedule,
    private val confirmDelete: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val deleteGoogleToo: MutableState<Boolean>,
    private val onSaved: (OschSchedule?) -> Unit,
) : () -> Unit {

    override fun invoke() {
        confirmDelete.value = false
        saving.value = true
        model.deleteSchedule(item.id, deleteGoogleToo.value) { ok ->
            saving.value = false
            // A failed delete only resets saving; onSaved is not called.
            if (ok) onSaved(null)
        }
    }
}
