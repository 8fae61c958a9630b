/*
 * Maps an index to its item's content type by applying contentType to items[index]; an index
 * outside the list throws.
 */
package com.ixrera.ktalk

class SchedulePaneItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
