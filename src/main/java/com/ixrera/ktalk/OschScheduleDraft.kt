/*
 * The schedule editor's fields as saveSchedule reads them; isNew chooses create over update.
 */
package com.ixrera.ktalk

data class OschScheduleDraft(
    val id: String,
    val title: String,
    val startAt: String,
    val endAt: String?,
    val timeZone: String,
    val allDay: Boolean,
    val recurrence: String,
    val recurrenceUntil: String?,
    val reminderMinutes: Int?,
    val location: String,
    val description: String,
    val isNew: Boolean,
)
