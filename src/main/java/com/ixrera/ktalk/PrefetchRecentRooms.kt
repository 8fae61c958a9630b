/*
 * Fills the view model's in-memory message map for up to three rooms, reading the disk cache first
 * and falling back to the client, whose results are also saved to the cache. Like the read and
 * the fetch, a failed save is skipped: it runs on its own IO coroutine, where a throw would crash.
 */
package com.ixrera.ktalk

class PrefetchRecentRooms(
    private val rooms: List<ChatRoom>,
    private val viewModel: KakaoViewModel
) {
    suspend fun run() {
        var budget = 3
        for (room in rooms) {
            if (budget <= 0) break
            // Rooms are marked as seen before the memory check, and the budget is spent before
            // fetching, so failed fetches still use it up.
            if (!viewModel.prefetchedRooms.add(room.id)) continue
            if (viewModel.memoryMessages[room.id] != null) continue
            budget -= 1
            val cached = runCatching { viewModel.messageCache.readMessages(room.id) }.getOrNull()
            if (!cached.isNullOrEmpty()) {
                viewModel.memoryMessages[room.id] = cached
                continue
            }
            val page = runCatching { viewModel.client.messages(room.id) }.getOrNull()
            val items = page?.items
            if (!items.isNullOrEmpty()) {
                viewModel.memoryMessages[room.id] = items
                runCatching { viewModel.messageCache.saveMessages(room.id, items) }
            }
        }
    }
}
