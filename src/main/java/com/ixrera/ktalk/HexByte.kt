/*
 * Formats one byte as two lowercase hex digits, e.g. 10 gives 0a, -1 gives ff.
 */
package com.ixrera.ktalk

internal val HexByte = { b: Byte -> "%02x".format(b) }
