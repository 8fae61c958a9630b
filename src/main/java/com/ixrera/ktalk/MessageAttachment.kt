/*
 * One downloadable attachment of a message: its index on the bridge and its size in bytes.
 */
package com.ixrera.ktalk

data class MessageAttachment(val index: Int, val bytes: Long)
