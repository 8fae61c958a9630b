/*
 * Adapts a per-item key function to an index-based lookup by reading items[index]; an index
 * outside the list throws.
 */
package com.ixrera.ktalk

class SchedulePaneItemKey(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
