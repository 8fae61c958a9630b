/*
 * One page of search results, plus a hasMore flag for later pages.
 */
package com.ixrera.ktalk

data class MessageSearchPage(
    val items: List<MessageSearchResult>,
    val hasMore: Boolean,
)
