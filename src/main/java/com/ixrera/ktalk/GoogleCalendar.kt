/*
 * One Google calendar the bridge can read: id, name, time zone, primary and writable flags and an
 * optional #RRGGBB colour.
 */
package com.ixrera.ktalk

data class GoogleCalendar(
    val id: String,
    val name: String,
    val timeZone: String,
    val primary: Boolean,
    val writable: Boolean,
    val backgroundColor: String?,
)
