/*
 * Exception carrying a message and an optional numeric status, null when unset.
 */
package com.ixrera.ktalk

class ApiException(message: String, val status: Int? = null) : Exception(message)
