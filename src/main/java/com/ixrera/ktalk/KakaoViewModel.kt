/*
 * The app's state and actions. Every observable field is Compose state. Each action launches in
 * viewModelScope, bumps the generation that its result is checked against, and hands the work to
 * the small pieces beside this file (fetches, requests, cache savers, loaders), which call the
 * BridgeClient. Pairing, rooms and messages, sends and their receipts, stickers, media, reactions,
 * search, schedules, reminders and Google Calendar all start here.
 */
package com.ixrera.ktalk

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * An AndroidViewModel, so it holds the application context rather than an activity and outlives
 * configuration changes.
 */
class KakaoViewModel(application: Application) : AndroidViewModel(application) {
    val appContext: Context = application
    val sessionStore = DeviceCredentialStore(application)
    /**
     * The client is built on the same credential store that the authenticated flag reads at
     * start-up.
     */
    val client = BridgeClient(sessionStore)
    val messageCache = LocalMessageCache(application)
    val profilePhotoCache = ProfilePhotoCache(application)
    val mediaCache = MediaCache()
    private val outbox = OutboxStore(application)
    private val sendLookups = SendLookupStore(application)
    private val readMarkers = LocalReadMarkers(application)
    private val avatarCache = AvatarCache()
    private val favoritePrefs = application.getSharedPreferences("sticker_favorites_v1", Context.MODE_PRIVATE)
    /**
     * Intent ids of sends currently running. flushOutbox skips ids in this set, so one outbox
     * entry is never sent twice at the same time.
     */
    private val sendingIntents = mutableSetOf<String>()

    /**
     * Starts from the stored token, so a device paired earlier opens straight to the rooms.
     */
    var authenticated by mutableStateOf(sessionStore.readToken() != null)
    var approval by mutableStateOf<DeviceApproval?>(null)
    var approvalMessage by mutableStateOf<String?>(null)
    var approvalError by mutableStateOf<String?>(null)
    var roomState by mutableStateOf<RoomState>(RoomState.Loading)
    var serverOnline by mutableStateOf(true)
    var notice by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
    var pendingRoomId by mutableStateOf<String?>(null)
    var selectedRoom by mutableStateOf<ChatRoom?>(null)
    var messages by mutableStateOf<List<ChatMessage>>(emptyList())
    /**
     * Per-room message lists kept in memory. select shows a room's list immediately, before any
     * disk or network read.
     */
    val memoryMessages = mutableMapOf<String, List<ChatMessage>>()
    val prefetchedRooms = mutableSetOf<String>()
    /**
     * cursor is the newest-position cursor and is not Compose state, because no UI reads it.
     * olderCursor is state because ChatPane shows its button from it.
     */
    var cursor: String? = null
    var olderCursor by mutableStateOf<String?>(null)
    /** Bumped when an alias, mute or read marker changes, so room rows read them again. */
    var roomMarks by mutableStateOf(0)
    var replyTarget by mutableStateOf<ReplyTarget?>(null)
    var searchOpen by mutableStateOf(false)
    var scheduleOpen by mutableStateOf(false)
    var notificationPermissionWanted by mutableStateOf(false)
    internal var lightbox by mutableStateOf<LightboxState?>(null)
    var availableRelease by mutableStateOf<AppRelease?>(null)
    var updateMessage by mutableStateOf<String?>(null)
    private val updates = UpdateManager(application)

    var stickers by mutableStateOf<List<KakaoSticker>>(emptyList())
    var stickerReadiness by mutableStateOf<StickerReadiness?>(null)
    /**
     * Favourites are stored as one newline-joined string. Blank pieces are dropped, so a stored ""
     * gives an empty list.
     */
    private val favoriteIds = mutableStateListOf<String>().apply {
        addAll(favoritePrefs.getString("ids", "").orEmpty().split('\n').filter { it.isNotBlank() })
    }

    var messageSearchQuery by mutableStateOf("")
    var messageSearchRoomId by mutableStateOf<String?>(null)
    var messageSearchResults by mutableStateOf<List<MessageSearchResult>>(emptyList())
    var messageSearchHasMore by mutableStateOf(false)
    var messageSearchLoading by mutableStateOf(false)
    var messageSearchError by mutableStateOf<String?>(null)
    var searchGeneration = 0
    /**
     * searchOffset is the start offset that loadMoreSearchResults passes on for the next page.
     */
    var searchOffset = 0

    var schedules by mutableStateOf<List<OschSchedule>>(emptyList())
    var schedulesLoading by mutableStateOf(false)
    var schedulesError by mutableStateOf<String?>(null)
    var scheduleLoadGeneration = 0
    /**
     * Bumped on pair, on each approval request and on logout. Schedule work carries the value it
     * started with.
     */
    var scheduleSessionGeneration = 0
    var lastScheduleReminderSyncAt = 0L
    /**
     * The "from|to" key of the range last asked for. persistSchedules writes to it, and it stays
     * null until loadSchedules first runs.
     */
    private var scheduleCacheKey: String? = null

    var googleCalendars by mutableStateOf<List<GoogleCalendar>>(emptyList())
    var googleCalendarsLoaded by mutableStateOf(false)
    var googleCalendarsLoading by mutableStateOf(false)
    var googleCalendarError by mutableStateOf<String?>(null)
    var googleCalendarGeneration = 0
    var googleCalendarEvents by mutableStateOf<List<GoogleCalendarEvent>>(emptyList())
    var googleCalendarEventsLoading by mutableStateOf(false)
    var googleCalendarEventsError by mutableStateOf<String?>(null)
    var googleEventsGeneration = 0

    // ──────────── 기기 연결 ────────────
    fun pair(payload: String, deviceName: String) {
        approvalError = null
        // busy disables 연결 and logout until the claim finishes. It is cleared in finally, on
        // success or failure.
        busy = true
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { PairingClaim(this@KakaoViewModel, payload, deviceName).run() }
                // The session generation is bumped before authenticated turns true, so schedule
                // work started before pairing carries an older value.
                scheduleSessionGeneration += 1
                authenticated = true
                refresh()
                // true also sets notificationPermissionWanted, so reminder permission is asked
                // right after pairing.
                syncScheduleReminders(true)
            } catch (error: Exception) {
                approvalError = error.message ?: "기기 연결에 실패했습니다."
            } finally {
                busy = false
            }
        }
    }

    fun requestApproval(deviceName: String) {
        approvalError = null
        viewModelScope.launch {
            try {
                // The request is made on the IO dispatcher. Its code is shown before polling
                // starts, so the user can read it while ApprovalPoller waits in this same
                // coroutine.
                val request = withContext(Dispatchers.IO) { requestDeviceApproval(deviceName) }
                approval = request
                approvalMessage = "OSCH에서 승인 코드 ${request.code}를 확인해 승인해 주세요."
                scheduleSessionGeneration += 1
                ApprovalPoller(request, this@KakaoViewModel).run()
            } catch (error: Exception) {
                approvalError = error.message ?: "승인 요청을 만들지 못했습니다."
            }
        }
    }

    fun logout() {
        busy = true
        viewModelScope.launch {
            try {
                // If any of these IO steps throws, none of the state resets below run. The device
                // stays signed in on screen and a notice is shown.
                withContext(Dispatchers.IO) {
                    logoutClient()
                    clearLogoutCaches()
                    readMarkers.clearAll()
                    sendLookups.clear()
                }
                MessageNotifications.clearMessageGroup(appContext)
                scheduleSessionGeneration += 1
                authenticated = false
                // The room state goes back to Loading, so the next login does not show the old
                // room list first.
                roomState = RoomState.Loading
                selectedRoom = null
                messages = emptyList()
                memoryMessages.clear()
                prefetchedRooms.clear()
                schedules = emptyList()
                searchOpen = false
                messageSearchQuery = ""
                messageSearchResults = emptyList()
                messageSearchHasMore = false
                scheduleOpen = false
                googleCalendars = emptyList()
                googleCalendarsLoaded = false
                googleCalendarEvents = emptyList()
                stickers = emptyList()
                notice = null
            } catch (error: Exception) {
                notice = error.message ?: "로그아웃하지 못했습니다."
            } finally {
                busy = false
            }
        }
    }

    // ──────────── 대화 목록과 메시지 ────────────
    fun refresh() {
        viewModelScope.launch { refreshRooms(silent = false) }
    }

    /** Repeated while the app is in front: rooms, then new messages of the open room. */
    suspend fun silentRefresh() {
        // Does nothing once logged out, even if a periodic caller keeps invoking it.
        if (!authenticated) return
        refreshRooms(silent = true)
        selectedRoom?.let { loadNewMessages(it) }
    }

    fun prefetchRecentRooms(rooms: List<ChatRoom>) {
        viewModelScope.launch(Dispatchers.IO) { PrefetchRecentRooms(rooms, this@KakaoViewModel).run() }
    }

    /**
     * Reads the alias straight from preferences on each call. A blank alias falls back to the room
     * name.
     */
    fun roomName(room: ChatRoom): String =
        appContext.getSharedPreferences("room_aliases_v1", Context.MODE_PRIVATE)
            .getString(room.id, null)?.takeIf { it.isNotBlank() } ?: room.name

    fun setRoomAlias(room: ChatRoom, alias: String) {
        // A blank alias removes the entry, and any other alias is stored trimmed. roomMarks is
        // then bumped so room rows read it again.
        appContext.getSharedPreferences("room_aliases_v1", Context.MODE_PRIVATE).edit()
            .apply { if (alias.isBlank()) remove(room.id) else putString(room.id, alias.trim()) }.apply()
        roomMarks += 1
    }

    fun isMuted(room: ChatRoom): Boolean = room.id in mutedIds()

    fun toggleMute(room: ChatRoom) {
        // add returns false when the id is already present, and the id is then removed. One call
        // flips the muted state.
        val ids = mutedIds().toMutableSet().apply { if (!add(room.id)) remove(room.id) }
        appContext.getSharedPreferences("muted_rooms_v1", Context.MODE_PRIVATE).edit().putStringSet("ids", ids).apply()
        roomMarks += 1
    }

    private fun mutedIds(): Set<String> =
        appContext.getSharedPreferences("muted_rooms_v1", Context.MODE_PRIVATE).getStringSet("ids", emptySet()).orEmpty()

    /** The unread count, unless this device has read the room past its preview. */
    fun unreadCount(room: ChatRoom): Int {
        // Example: a read marker of 10:05 against a preview at 10:00 gives 0. A preview at 10:10
        // gives room.unread. With no marker, or a preview time that does not parse, the server
        // count is returned.
        val read = readMarkers.read(room.id) ?: return room.unread
        val preview = parseTimestamp(room.previewAt) ?: return room.unread
        return if (read >= preview) 0 else room.unread
    }

    /** The room's photo from the disk cache; a missing or stale one is fetched again. */
    fun roomPhoto(room: ChatRoom): ByteArray? {
        // Fresh cached bytes are returned without a network call. If the fetch fails, the stale
        // copy is still returned, and null comes back only when there is neither.
        val cached = profilePhotoCache.load(room)
        if (cached != null && !cached.stale) return cached.bytes
        val fresh = runCatching { client.profileImage(room.id, room.avatarKind, room.peerId) }.getOrNull()
        if (fresh != null) profilePhotoCache.save(room, fresh)
        return fresh ?: cached?.bytes
    }

    fun select(room: ChatRoom) {
        // Selecting clears the reply target, sticker readiness and both cursors, so nothing from
        // the previous room carries over.
        selectedRoom = room
        replyTarget = null
        stickerReadiness = null
        messages = memoryMessages[room.id].orEmpty()
        cursor = null
        olderCursor = null
        viewModelScope.launch {
            try {
                if (messages.isEmpty()) {
                    val cached = withContext(Dispatchers.IO) { readRoomMessages(room) }
                    // Disk messages are used only if this room is still selected and nothing has
                    // filled messages in the meantime.
                    if (selectedRoom?.id == room.id && messages.isEmpty()) messages = cached
                }
                val page = withContext(Dispatchers.IO) { loadMessagePage(room) }
                // A page that arrives after the user switched rooms is dropped, so it cannot
                // overwrite the other room's list.
                if (selectedRoom?.id != room.id) return@launch
                applyLatestPage(room, page)
                olderCursor = page.nextCursor.takeIf { page.hasMore }
                // The room is marked read up to its preview time, then roomMarks is bumped so
                // unreadCount reads the marker again.
                readMarkers.mark(room.id, room.previewAt)
                roomMarks += 1
            } catch (error: Exception) {
                if (selectedRoom?.id == room.id) notice = error.message ?: "메시지를 불러오지 못했습니다."
            }
        }
    }

    private suspend fun applyLatestPage(room: ChatRoom, page: MessagePage) {
        val fresh = page.items.associateBy { it.id }
        // Known messages are swapped for fresh versions in place, and new ones are appended.
        // distinctBy keeps the first copy. Example: [a, b] with page [b', c] becomes [a, b'] +
        // [b', c], then [a, b', c].
        messages = (messages.map { fresh[it.id] ?: it } + page.items).distinctBy { it.id }
        memoryMessages[room.id] = messages
        // A page without latestCursor keeps the previous cursor.
        cursor = page.latestCursor ?: cursor
        withContext(Dispatchers.IO) { saveRoomMessages(room) }
    }

    /** New messages after cursor, appended to the open room. */
    suspend fun loadNewMessages(room: ChatRoom) {
        try {
            val page = withContext(Dispatchers.IO) { PageMessagesFetch(this@KakaoViewModel, room)() }
            if (selectedRoom?.id != room.id) return
            applyLatestPage(room, page)
            // The read marker moves to the createdAt of the last message received.
            page.items.lastOrNull()?.let { readMarkers.mark(room.id, it.createdAt); roomMarks += 1 }
        } catch (error: Exception) {
            // error.message may be null, which hides the notice bar.
            if (selectedRoom?.id == room.id) notice = error.message
        }
    }

    fun loadOlderMessages() {
        val room = selectedRoom ?: return
        // busy also prevents a second older-page load while one is running.
        if (olderCursor == null || busy) return
        busy = true
        viewModelScope.launch {
            try {
                val page = withContext(Dispatchers.IO) { OlderMessagesFetch(this@KakaoViewModel, room)() }
                if (selectedRoom?.id != room.id) return@launch
                // Older items go in front. On duplicates, distinctBy keeps the copy from the page.
                messages = (page.items + messages).distinctBy { it.id }
                memoryMessages[room.id] = messages
                olderCursor = page.nextCursor.takeIf { page.hasMore }
                withContext(Dispatchers.IO) { OlderMessagesCacheSaver(this@KakaoViewModel, room)() }
            } catch (error: Exception) {
                notice = error.message ?: "이전 메시지를 불러오지 못했습니다."
            } finally {
                busy = false
            }
        }
    }

    // ──────────── 보내기 ────────────
    fun sendText(text: String) {
        val room = selectedRoom ?: return
        val body = text.trim()
        if (body.isEmpty()) return
        // Checked here as well as in the composer, so other callers cannot send to a room that may
        // not send.
        if (!room.sendAllowed) {
            notice = "이 대화방은 발신이 허용되지 않습니다."
            return
        }
        val reply = replyTarget
        // Each send gets a random intent id. The reply ids and type are stored in the entry, so a
        // later flushOutbox can rebuild the reply.
        val entry = PendingSend(room.id, body, UUID.randomUUID().toString(), reply?.messageId, reply?.senderId, reply?.type)
        // The entry is written to the outbox before any network call, so a failure or crash leaves
        // it for flushOutbox.
        outbox.add(entry)
        sendingIntents.add(entry.intentId)
        replyTarget = null
        viewModelScope.launch {
            try {
                // A failed approval keeps the entry in the outbox and only tells the user it will
                // be sent later.
                if (withContext(Dispatchers.IO) { approveOutboxSend(entry) }.isFailure) {
                    notice = "전송하지 못했습니다. 연결되면 다시 보냅니다."
                    return@launch
                }
                val (receipt, _) = withContext(Dispatchers.IO) { sendTextMessage(room, body, reply, entry.intentId) }
                trackSend(entry, receipt)
                recheckPendingSends()
            } catch (error: ApiException) {
                outbox.remove(entry.intentId)
                notice = error.message
            } catch (error: Exception) {
                notice = "전송하지 못했습니다. 연결되면 다시 보냅니다."
            } finally {
                sendingIntents.remove(entry.intentId)
            }
        }
    }

    private fun trackSend(entry: PendingSend, receipt: String?) {
        // A lookup is recorded under the receipt id, or the intent id when no receipt came back.
        // The outbox entry is then removed.
        sendLookups.add(PendingLookup(entry.intentId, receipt ?: entry.intentId, entry.roomId, entry.intentId, "text"))
        outbox.remove(entry.intentId)
    }

    /** Sends what the outbox still holds, each entry once at a time. */
    fun flushOutbox() {
        viewModelScope.launch {
            for (entry in outbox.list()) {
                // add returns false when sendText or an earlier flush is still sending this
                // intent, and the entry is then skipped.
                if (!sendingIntents.add(entry.intentId)) continue
                try {
                    if (withContext(Dispatchers.IO) { approveOutboxSend(entry) }.isFailure) continue
                    // Only ids and type were stored, so the rebuilt reply has empty sender name
                    // and text.
                    val reply = entry.replyMessageId?.let { ReplyTarget(it, entry.replySenderId.orEmpty(), entry.replyType ?: 0, "", "") }
                    val (receipt, _) = withContext(Dispatchers.IO) { sendOutboxEntry(entry, reply) }
                    trackSend(entry, receipt)
                } catch (error: ApiException) {
                    outbox.remove(entry.intentId)
                    notice = error.message
                } catch (_: Exception) {
                    // Left in the outbox for the next flush.
                } finally {
                    sendingIntents.remove(entry.intentId)
                }
            }
            if (sendLookups.list().isNotEmpty()) recheckPendingSends()
        }
    }

    /** Polls each tracked send until it is sent or failed, then refreshes its room. */
    fun recheckPendingSends() {
        viewModelScope.launch {
            // The first pass runs at once, and each later one waits 1.5 s. That makes six passes
            // over about 7.5 s, ending early once no lookups remain.
            repeat(6) { attempt ->
                val pending = sendLookups.list()
                if (pending.isEmpty()) return@launch
                if (attempt > 0) delay(1_500L)
                for (lookup in pending) {
                    // A failed status query skips that lookup this pass and leaves it stored for
                    // the next one.
                    val status = runCatching { withContext(Dispatchers.IO) { receiptStatus(lookup.receiptId) } }.getOrNull() ?: continue
                    when (status.status) {
                        "sent", "delivered" -> sendLookups.remove(lookup.intentId)
                        "failed", "rejected" -> {
                            sendLookups.remove(lookup.intentId)
                            notice = status.error ?: "메시지를 보내지 못했습니다."
                        }
                        else -> continue
                    }
                    // The open room reloads only when the lookup belongs to it. Lookups still
                    // pending hit continue above and trigger no reload.
                    selectedRoom?.takeIf { it.id == lookup.roomId }?.let { loadNewMessages(it) }
                }
            }
        }
    }

    fun forward(message: ChatMessage, target: ChatRoom) {
        viewModelScope.launch {
            try {
                val intentId = UUID.randomUUID().toString()
                val (receipt, _) = withContext(Dispatchers.IO) {
                    // Approval and send run in one IO block, so an approval failure throws before
                    // anything is sent.
                    ensureSendApproved(target)
                    forwardSend(target, message.text, intentId)
                }
                sendLookups.add(PendingLookup(intentId, receipt ?: intentId, target.id, intentId, "forward"))
                recheckPendingSends()
                notice = "${roomName(target)}(으)로 전달했습니다."
            } catch (error: Exception) {
                notice = error.message ?: "전달하지 못했습니다."
            }
        }
    }

    // ──────────── 이모티콘, 파일, 반응 ────────────
    fun loadStickers(force: Boolean = false) {
        // The room is captured when called. Readiness is fetched for that room even if another is
        // selected before the list arrives.
        val room = selectedRoom
        viewModelScope.launch {
            try {
                val list = withContext(Dispatchers.IO) {
                    if (force) fetchStickers(true) else StickerListLoader(this@KakaoViewModel).run()
                }
                stickers = list
                if (room != null) stickerReadiness = withContext(Dispatchers.IO) { fetchStickerReadiness(room) }
            } catch (error: Exception) {
                notice = error.message ?: "이모티콘 목록을 불러오지 못했습니다."
            }
        }
    }

    /** Favourites first, in the order they were marked. */
    fun sortedStickers(): List<KakaoSticker> =
        stickers.sortedWith(StickerRankComparator(favoriteIds.withIndex().associate { it.value to it.index }))

    fun isStickerFavorite(id: String): Boolean = id in favoriteIds

    fun toggleStickerFavorite(id: String) {
        // remove returns false for an id not yet marked, which is then appended. The whole ordered
        // list is rewritten to preferences each time.
        if (!favoriteIds.remove(id)) favoriteIds.add(id)
        favoritePrefs.edit().putString("ids", favoriteIds.joinToString("\n")).apply()
    }

    /**
     * Cached under "sticker:<id>". A null download throws ApiException rather than returning empty
     * bytes.
     */
    fun stickerImage(sticker: KakaoSticker): ByteArray {
        val key = "sticker:${sticker.id}"
        mediaCache.get(key)?.let { return it }
        val bytes = client.stickerImage(sticker) ?: throw ApiException("이모티콘 이미지를 불러오지 못했습니다.")
        return bytes.also { mediaCache.put(key, it) }
    }

    fun sendSticker(sticker: KakaoSticker) {
        val room = selectedRoom ?: return
        viewModelScope.launch {
            try {
                val (receipt, _) = withContext(Dispatchers.IO) {
                    ensureSendApproved(room)
                    SendStickerRequest(this@KakaoViewModel, room, sticker, UUID.randomUUID().toString())()
                }
                val status = awaitReceipt { SendStickerReceiptStatus(this@KakaoViewModel, receipt)() }
                // Only "failed" stops here. Any other final status, including one still pending
                // after awaitReceipt, goes on to fetch messages.
                if (status.status == "failed") { notice = status.error ?: "이모티콘을 보내지 못했습니다."; return@launch }
                val page = withContext(Dispatchers.IO) { SendStickerMessagesFetch(this@KakaoViewModel, room)() }
                if (selectedRoom?.id == room.id) {
                    // The fetched items are appended after the current list, with duplicates by id
                    // dropped.
                    messages = (messages + page.items).distinctBy { it.id }
                    withContext(Dispatchers.IO) { SendStickerCacheSave(this@KakaoViewModel, room)() }
                }
            } catch (error: Exception) {
                notice = error.message ?: "이모티콘을 보내지 못했습니다."
            }
        }
    }

    /**
     * Polls once, then up to five more times 1.5 s apart, returning as soon as the status is
     * neither pending nor queued. After six polls it returns the last status, which may still be
     * pending.
     */
    private suspend fun awaitReceipt(poll: suspend () -> QueueSendStatus): QueueSendStatus {
        var status = withContext(Dispatchers.IO) { poll() }
        repeat(5) {
            if (status.status != "pending" && status.status != "queued") return status
            delay(1_500L)
            status = withContext(Dispatchers.IO) { poll() }
        }
        return status
    }

    fun showMediaNotice(text: String) {
        notice = text
    }

    fun sendPicked(context: Context, uri: Uri) {
        viewModelScope.launch { sendPickedMedia(this@KakaoViewModel, context, uri) }
    }

    suspend fun sendMedia(type: String, name: String, base64: String) {
        // Uses the room selected at call time; with no room selected nothing is sent.
        val room = selectedRoom ?: return
        try {
            val (receipt, _) = withContext(Dispatchers.IO) {
                ensureSendApproved(room)
                SendMediaRequest(this@KakaoViewModel, room, type, name, base64, UUID.randomUUID().toString())()
            }
            val status = awaitReceipt { SendMediaReceiptStatus(this@KakaoViewModel, receipt)() }
            if (status.status == "failed") { notice = status.error ?: "파일을 보내지 못했습니다."; return }
            val page = withContext(Dispatchers.IO) { SendMediaMessagesFetch(this@KakaoViewModel, room)() }
            if (selectedRoom?.id == room.id) {
                messages = (messages + page.items).distinctBy { it.id }
                withContext(Dispatchers.IO) { SendMediaCacheSave(this@KakaoViewModel, room)() }
            }
        } catch (error: ApiException) {
            notice = error.message
        }
    }

    fun react(message: ChatMessage, choice: ReactionChoice) {
        val room = selectedRoom ?: return
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    SendReactionRequest(this@KakaoViewModel, room, message, choice, UUID.randomUUID().toString())()
                }
                when {
                    // A reaction with an error or held result never waits on a receipt. Only an
                    // accepted reaction is polled.
                    result.error != null -> notice = result.error
                    result.held -> notice = "반응이 보류되었습니다. 발신 기기에서 확인해 주세요."
                    else -> {
                        val status = awaitReceipt { SendReactionReceiptStatus(this@KakaoViewModel, result)() }
                        if (status.status == "failed") notice = status.error ?: "반응을 보내지 못했습니다."
                        else {
                            // After a reaction is accepted, the latest page is reloaded and merged
                            // through applyLatestPage, so the message's reactions update in place.
                            val page = withContext(Dispatchers.IO) { loadMessagePage(room) }
                            if (selectedRoom?.id == room.id) applyLatestPage(room, page)
                        }
                    }
                }
            } catch (error: Exception) {
                notice = error.message ?: "반응을 보내지 못했습니다."
            }
        }
    }

    // ──────────── 첨부 보기 ────────────
    /** Image bytes of a message's attachment or emoticon, kept in mediaCache. */
    suspend fun messageImage(message: ChatMessage, index: Int): ByteArray? {
        // The cache key holds message id and index. Emoticon hash wins over emoticon path, which
        // wins over the attachment at index. An index out of range gives null, which is not
        // cached.
        val key = "message:${message.id}:$index"
        mediaCache.get(key)?.let { return it }
        val bytes = withContext(Dispatchers.IO) {
            when {
                message.emoticonSha256.isNotBlank() -> client.emoticonImage(message.emoticonSha256)
                message.emoticonPath.isNotBlank() -> client.liveEmoticonImage(message.emoticonPath)
                else -> message.attachments.getOrNull(index)?.let { client.attachmentImage(message.entityKey, it.index) }
            }
        }
        return bytes?.also { mediaCache.put(key, it) }
    }

    fun refreshParticipantProfileImage(peerId: String): ByteArray? {
        // Each access to avatarCache is synchronized on it. The fetch runs outside the lock, so
        // two callers may both fetch the same peer.
        synchronized(avatarCache) { avatarCache[peerId] }?.let { return it }
        // The profile is requested in the context of the selected room, with an empty room id when
        // none is selected.
        val bytes = client.profileImage(selectedRoom?.id.orEmpty(), "peer", peerId) ?: return null
        synchronized(avatarCache) { avatarCache[peerId] = bytes }
        return bytes
    }

    fun openAttachment(context: Context, message: ChatMessage) {
        busy = true
        viewModelScope.launch { openAttachmentCoroutine(context, message) }
    }

    fun saveImage(bytes: ByteArray) {
        viewModelScope.launch {
            val saved = withContext(Dispatchers.IO) { saveImageBytes(appContext, bytes) }
            notice = if (saved) "사진을 갤러리에 저장했습니다." else "사진을 저장하지 못했습니다."
        }
    }

    // ──────────── 검색 ────────────
    fun searchMessages(query: String, roomId: String?) {
        val normalized = query.trim()
        messageSearchQuery = normalized
        messageSearchRoomId = roomId
        messageSearchError = null
        // The generation is bumped even for an empty query, so a search still running for the
        // previous query is superseded.
        val generation = ++searchGeneration
        if (normalized.isEmpty()) {
            messageSearchResults = emptyList()
            messageSearchHasMore = false
            messageSearchLoading = false
            return
        }
        messageSearchLoading = true
        viewModelScope.launch { runMessageSearch(generation, false, 0, normalized, roomId) }
    }

    fun loadMoreSearchResults() {
        // Ignored while a search is loading or when no further results were reported.
        if (messageSearchLoading || !messageSearchHasMore) return
        val generation = ++searchGeneration
        messageSearchLoading = true
        viewModelScope.launch { runMessageSearch(generation, true, searchOffset, messageSearchQuery, messageSearchRoomId) }
    }

    // ──────────── 일정 ────────────
    fun loadSchedules(from: String, to: String) {
        // The cache key is set at request time, so persistSchedules writes to the most recently
        // requested range.
        val generation = ++scheduleLoadGeneration
        scheduleCacheKey = "$from|$to"
        schedulesLoading = true
        schedulesError = null
        viewModelScope.launch { loadSchedulesCoroutine(from, to, generation, scheduleSessionGeneration) }
    }

    suspend fun loadCachedSchedules(cacheKey: String): List<OschSchedule>? = ScheduleCacheReader(this, cacheKey)()

    suspend fun loadFreshSchedules(from: String, to: String): List<OschSchedule> = ScheduleFetcher(this, from, to)()

    suspend fun writeScheduleCache(cacheKey: String, fresh: List<OschSchedule>) = ScheduleCacheSaver(this, cacheKey, fresh)()

    fun cachedScheduleComparator(): Comparator<OschSchedule> = ScheduleStartAtComparator()

    /**
     * Both comparators use the same start-time ordering, for cached and fresh lists alike.
     */
    fun freshScheduleComparator(): Comparator<OschSchedule> = ScheduleStartAtComparator()

    fun syncScheduleReminders(requestPermission: Boolean = false) {
        if (requestPermission) notificationPermissionWanted = true
        // The session generation is captured now, so reminder sync started before a logout carries
        // the old value.
        val generation = scheduleSessionGeneration
        viewModelScope.launch { syncScheduleReminders(generation) }
    }

    /** Creates or updates the schedule, then keeps a linked Google event in step with it. */
    suspend fun persistSchedule(draft: OschScheduleDraft, model: KakaoViewModel, schedule: OschSchedule): OschSchedule {
        val saved = model.saveScheduleRemote(draft, schedule)
        // Without both a calendar id and an event id, the saved schedule is returned with no
        // Google sync.
        val calendarId = saved.googleCalendarId ?: return saved
        if (saved.googleEventId == null) return saved
        val link = KakaoViewModelSyncScheduleToGoogleResult(model, saved, calendarId)()
        // If the sync returns the same calendar and event ids, the saved schedule is returned as
        // it is. Otherwise the schedule is relinked to the returned ids.
        return if (link.calendarId == calendarId && link.eventId == saved.googleEventId) saved
        else KakaoViewModelSyncScheduleToGoogleLinked(model, saved, link)()
    }

    /** Writes the shown schedules to the cache of the range they were loaded for. */
    suspend fun persistSchedules() {
        scheduleCacheKey?.let { writeScheduleCache(it, schedules) }
    }

    fun submitSchedule(draft: OschScheduleDraft, onComplete: (OschSchedule?) -> Unit) {
        val generation = scheduleSessionGeneration
        viewModelScope.launch { saveSchedule(draft, generation, onComplete) }
    }

    fun deleteSchedule(id: String, deleteGoogleToo: Boolean, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            try {
                // The schedule is looked up in the shown list. One that is not shown is deleted
                // without touching its Google event.
                val schedule = schedules.firstOrNull { it.id == id }
                withContext(Dispatchers.IO) {
                    // The Google event is deleted first, then the schedule, then the caches. A
                    // throw at any step skips the list update and reports onDone(false).
                    if (deleteGoogleToo && schedule?.googleEventId != null) deleteScheduleEvent(schedule)
                    deleteScheduleById(id)
                    refreshScheduleCachesAfterDelete()
                }
                schedules = schedules.filterNot { it.id == id }
                schedulesError = null
                syncScheduleReminders()
                onDone(true)
            } catch (error: Exception) {
                schedulesError = error.message ?: "일정을 삭제하지 못했습니다."
                onDone(false)
            }
        }
    }

    // ──────────── Google Calendar ────────────
    fun loadGoogleCalendars() {
        val generation = ++googleCalendarGeneration
        googleCalendarsLoading = true
        googleCalendarError = null
        viewModelScope.launch { GoogleCalendarLoader(generation, this@KakaoViewModel)() }
    }

    fun loadGoogleEvents(from: String, toExclusive: String) {
        val generation = ++googleEventsGeneration
        googleCalendarEventsLoading = true
        googleCalendarEventsError = null
        viewModelScope.launch { loadGoogleCalendarEvents(generation, scheduleSessionGeneration, from, toExclusive) }
    }

    fun syncScheduleToGoogle(schedule: OschSchedule, calendarId: String, onDone: (OschSchedule?, String?) -> Unit) {
        viewModelScope.launch {
            try {
                // Syncing and relinking both run in one IO block. Either one throwing reports an
                // error through onDone and leaves the list unchanged.
                val linked = withContext(Dispatchers.IO) {
                    val link = KakaoViewModelSyncScheduleToGoogleResult(this@KakaoViewModel, schedule, calendarId)()
                    KakaoViewModelSyncScheduleToGoogleLinked(this@KakaoViewModel, schedule, link)()
                }
                replaceSchedule(linked)
                onDone(linked, null)
            } catch (error: Exception) {
                onDone(null, error.message ?: "Google Calendar 동기화에 실패했습니다.")
            }
        }
    }

    fun unlinkScheduleGoogle(schedule: OschSchedule, onDone: (OschSchedule?, String?) -> Unit) {
        viewModelScope.launch {
            try {
                val unlinked = withContext(Dispatchers.IO) {
                    KakaoViewModelUnlinkScheduleGoogleUnlinked(this@KakaoViewModel, schedule)().also {
                        KakaoViewModelUnlinkScheduleGoogleClear(this@KakaoViewModel)()
                    }
                }
                replaceSchedule(unlinked)
                syncScheduleReminders()
                onDone(unlinked, null)
            } catch (error: Exception) {
                onDone(null, error.message ?: "Google 연결을 해제하지 못했습니다.")
            }
        }
    }

    private suspend fun replaceSchedule(schedule: OschSchedule) {
        // The schedule with the same id is replaced, the list is sorted again by start time, and
        // it is written to the current range's cache.
        schedules = (schedules.filterNot { it.id == schedule.id } + schedule).sortedWith(ScheduleStartAtComparator())
        withContext(Dispatchers.IO) { persistSchedules() }
    }

    fun importGoogle(event: GoogleCalendarEvent, onDone: (OschSchedule?, String?) -> Unit) {
        val generation = scheduleSessionGeneration
        viewModelScope.launch {
            importGoogleEvent(event, generation) { imported, error ->
                if (imported != null) viewModelScope.launch(Dispatchers.IO) { refreshScheduleCachesAfterImport() }
                onDone(imported, error)
            }
        }
    }

    fun deleteGoogleEvent(event: GoogleCalendarEvent) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { deleteGoogleCalendarEventAsync(event) }
                // Removal matches both id and calendarId, so an event with the same id in another
                // calendar stays listed.
                googleCalendarEvents = googleCalendarEvents.filterNot { it.id == event.id && it.calendarId == event.calendarId }
            } catch (error: Exception) {
                googleCalendarEventsError = error.message ?: "Google 일정을 삭제하지 못했습니다."
            }
        }
    }

    // ──────────── 자체 업데이트 ────────────
    fun checkForUpdate() {
        viewModelScope.launch {
            // Any failure yields null, which simply hides the update banner.
            availableRelease = runCatching { withContext(Dispatchers.IO) { updates.fetchRelease() } }.getOrNull()
        }
    }

    fun acceptUpdate() {
        val release = availableRelease ?: return
        // Cleared before downloading, so the banner disappears whether or not the download starts.
        availableRelease = null
        runCatching { updates.download(release) }
            .onSuccess { updateMessage = "업데이트를 내려받는 중입니다." }
            .onFailure { updateMessage = "업데이트를 내려받지 못했습니다." }
    }

    fun onUpdateDownloaded(downloadId: Long) {
        viewModelScope.launch {
            // The text returned by verifyAndInstall becomes the update message. On failure, the
            // exception's message or a fixed text is shown.
            updateMessage = runCatching { withContext(Dispatchers.IO) { updates.verifyAndInstall(downloadId) } }
                .getOrElse { it.message ?: "업데이트를 설치하지 못했습니다." }
        }
    }

}

/** Writes the model's schedules to the cache of the range they were loaded for. */
internal suspend fun updateScheduleCache(model: KakaoViewModel) = model.persistSchedules()
