/*
 * Image bytes of messages and stickers kept in memory, least recently used first out once their
 * total passes 24 MiB.
 */
package com.ixrera.ktalk

class MediaCache {
    private val entries = LinkedHashMap<String, ByteArray>(16, 0.75f, true)
    private var total = 0L

    @Synchronized
    fun get(key: String): ByteArray? = entries[key]

    @Synchronized
    fun put(key: String, bytes: ByteArray) {
        entries.put(key, bytes)?.let { total -= it.size }
        total += bytes.size
        val iterator = entries.entries.iterator()
        while (total > 24L * 1024 * 1024 && iterator.hasNext()) {
            total -= iterator.next().value.size
            iterator.remove()
        }
    }

    @Synchronized
    fun clearAll() {
        entries.clear()
        total = 0
    }
}
