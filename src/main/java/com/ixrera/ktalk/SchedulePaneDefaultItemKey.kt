/*
 * Default key function that returns null for every item, so no item gets an explicit key.
 */
package com.ixrera.ktalk

object SchedulePaneDefaultItemKey : (Any?) -> Nothing? {

    override fun invoke(item: Any?) = null
}
