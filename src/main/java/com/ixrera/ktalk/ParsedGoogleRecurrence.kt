/*
 * A Google recurrence rule in schedule form: none, daily, weekly, monthly or yearly, and an
 * optional last date.
 */
package com.ixrera.ktalk

data class ParsedGoogleRecurrence(val recurrence: String, val until: String?)
