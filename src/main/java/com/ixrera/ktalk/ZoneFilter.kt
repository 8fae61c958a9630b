/*
 * Keeps a zone id only when it is "UTC" or contains '/'.
 */
package com.ixrera.ktalk

internal object ZoneFilter : (String) -> Boolean {

    override fun invoke(zone: String) = (zone == "UTC") || zone.contains('/')
}
