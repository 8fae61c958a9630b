/*
 * Orders stickers by ascending rank from the map, and stickers with no rank entry sort last.
 */
package com.ixrera.ktalk

class StickerRankComparator(private val rank: Map<String, Int>) : Comparator<KakaoSticker> {
    override fun compare(a: KakaoSticker, b: KakaoSticker): Int {
        val rankA = rank[a.id] ?: Int.MAX_VALUE
        val rankB = rank[b.id] ?: Int.MAX_VALUE
        return rankA.compareTo(rankB)
    }
}
