/*
 * Holds a message shown in a lightbox, with a start index and item count.
 */
package com.ixrera.ktalk

internal data class LightboxState(val message: ChatMessage, val startIndex: Int, val count: Int)
