/*
 * The access-order flag makes reads refresh entries, so eviction drops the least recently used
 * avatar.
 */
package com.ixrera.ktalk

// 접근 순서 기준 LRU로 최대 12개까지만 유지한다.
internal class AvatarCache : LinkedHashMap<String, ByteArray>(16, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>?) = size > 12
}
