/*
 * Talks to two HTTP back ends for a paired device. The fixed main site pairs the device, manages
 * schedules and mints scoped bridge tokens. A bridge origin, learned from each token response,
 * serves rooms, messages, search, stickers, images, attachments, sends and Google Calendar writes.
 * Pairing, by QR claim or by an approval request that is polled and then claimed, ends with the
 * device token saved in the credential store; every later call reads it from there, and a
 * main-site 401 clears it. Bridge calls first get a bearer from bridgeToken, which also records
 * bridgeOrigin, so the token must be fetched before requireBridgeOrigin is read. All traffic
 * passes through request, requestImage or downloadAttachment, and server error codes become
 * user-facing ApiException messages.
 */
package com.ixrera.ktalk

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

/**
 * Origin of the main site. Pairing, approval, schedule and token endpoints are sent here, and a
 * pairing QR must carry exactly this origin.
 */
private const val OSCH_ORIGIN = "https://portal.example"
/**
 * Attachment download ceiling of 100 × 1024 × 1024 bytes. It is checked against the declared
 * Content-Length and again against the running byte count while streaming.
 */
private const val MAX_ATTACHMENT_BYTES = 104857600L
/**
 * Image ceiling of 12 × 1024 × 1024 bytes; requestImage turns anything larger into a synthetic 413
 * with no bytes.
 */
private const val MAX_IMAGE_BYTES = 12582912

/**
 * The store passed in holds the only device token. Methods here read it per call, write it after
 * pairing, and clear it on logout or on a 401 from the main site.
 */
class BridgeClient(private val sessions: DeviceCredentialStore) {
    /**
     * Set by every successful bridgeToken call from the token response and read by
     * requireBridgeOrigin. Volatile, so a value written on one thread is seen by calls made on
     * another.
     */
    @Volatile private var bridgeOrigin: String? = null
    /**
     * Image bytes keyed as kind:id, for example peer:12345. Every read and write holds the map's
     * own lock, and only successful non-empty downloads are stored.
     */
    private val avatarCache = LinkedHashMap<String, ByteArray>()
    /**
     * Accepts a QR payload only if it is a JSON object with v equal to 1, the main-site origin and
     * non-blank pairingId and code. It then claims the pairing and saves the returned device
     * token. Text that does not parse as JSON fails with the not-a-QR message, not a parse error.
     */
    fun claimPairing(rawPayload: String, deviceName: String) {
        val qr = runCatching { JSONObject(rawPayload) }.getOrElse {
            throw ApiException("OSCH 연결 QR이 아닙니다.")
        }
        if (qr.optInt("v") != 1 || qr.optString("origin") != OSCH_ORIGIN ||
            qr.optString("pairingId").isBlank() || qr.optString("code").isBlank()) {
            throw ApiException("OSCH 페이지에서 만든 유효한 연결 QR을 스캔해 주세요.")
        }
        val response = request("/api/osch/v1/kakao/device-pair-claim", "POST", JSONObject()
            .put("v", 1).put("origin", OSCH_ORIGIN)
            .put("pairingId", qr.getString("pairingId"))
            .put("code", qr.getString("code"))
            .put("deviceName", deviceName)
            .toString())
        // Only pairing_expired_or_used gets its own message; an unparseable error body falls to
        // the generic text with the HTTP status.
        if (response.code !in 200..299) {
            throw ApiException(
                when (runCatching { JSONObject(response.body).optString("error") }.getOrNull()) {
                    "pairing_expired_or_used" -> "QR이 만료되었거나 이미 사용되었습니다. 웹에서 새 QR을 만들어 주세요."
                    else -> "기기 연결에 실패했습니다. (${response.code})"
                },
            )
        }
        // A success response without a non-blank deviceToken is treated as a failure, so the store
        // is never written with an empty token.
        val token = JSONObject(response.body).optString("deviceToken")
        if (token.isBlank()) throw ApiException("기기 인증 정보를 받지 못했습니다.")
        sessions.write(token)
    }
    /**
     * First step of the approval flow: sends a fresh verifier with the device name. Returns the
     * request id, the code to show, the expiry and the verifier, which claimApproval must present
     * later. The verifier exists only in the returned DeviceApproval.
     */
    fun requestApproval(deviceName: String): DeviceApproval {
        val verifier = newVerifier()
        val response = request("/api/osch/v1/kakao/device-request", "POST", JSONObject()
            .put("v", 1).put("origin", OSCH_ORIGIN).put("verifier", verifier).put("deviceName", deviceName).toString())
        if (response.code !in 200..299) {
            throw ApiException(when (runCatching { JSONObject(response.body).optString("error") }.getOrNull()) {
                "too_many_pending_requests" -> "대기 중인 승인 요청이 너무 많습니다. OSCH에서 기존 요청을 정리한 뒤 다시 시도해 주세요."
                "request_store_unavailable" -> "OSCH 승인 저장소에 연결할 수 없습니다. 잠시 후 다시 시도해 주세요."
                else -> "승인 요청을 만들지 못했습니다. (${response.code})"
            })
        }
        val json = JSONObject(response.body)
        val requestId = json.optString("requestId"); val code = json.optString("code")
        if (requestId.isBlank() || code.isBlank()) throw ApiException("승인 요청 응답이 올바르지 않습니다.")
        return DeviceApproval(requestId, code, json.optLong("expiresAt"), verifier, deviceName)
    }
    /**
     * Polling step between requestApproval and claimApproval. A blank or missing status reads as
     * pending, and any non-2xx response throws instead of reporting a status.
     */
    fun approvalStatus(approval: DeviceApproval): String {
        val response = request("/api/osch/v1/kakao/device-request/${encode(approval.requestId)}", "GET")
        if (response.code !in 200..299) throw ApiException("승인 상태를 확인하지 못했습니다. (${response.code})")
        return JSONObject(response.body).optString("status").ifBlank { "pending" }
    }
    /**
     * Final step of the approval flow: presents the verifier made in requestApproval and on
     * success stores the device token, as claimPairing does. The request_pending error means it
     * ran before approval.
     */
    fun claimApproval(approval: DeviceApproval) {
        val response = request("/api/osch/v1/kakao/device-request/${encode(approval.requestId)}/claim", "POST", JSONObject()
            .put("v", 1).put("origin", OSCH_ORIGIN).put("verifier", approval.verifier).toString())
        if (response.code !in 200..299) throw ApiException(when (runCatching { JSONObject(response.body).optString("error") }.getOrNull()) {
            "request_pending" -> "아직 승인되지 않았습니다."
            "device_limit_reached" -> "등록 가능한 기기 수(12대)에 도달했습니다. OSCH에서 기존 기기를 해제해 주세요."
            "request_expired" -> "승인 요청이 만료되었습니다. 다시 요청해 주세요."
            "request_denied" -> "OSCH에서 이 기기 연결을 거절했습니다."
            "request_used" -> "이미 사용된 승인 요청입니다. 다시 요청해 주세요."
            else -> "기기 연결을 완료하지 못했습니다. (${response.code})"
        })
        val token = JSONObject(response.body).optString("deviceToken")
        if (token.isBlank()) throw ApiException("기기 인증 정보를 받지 못했습니다.")
        sessions.write(token)
    }
    /**
     * 32 random bytes in URL-safe Base64 without padding or line breaks give a 43-character
     * string: 256 bits at 6 bits per character, rounded up.
     */
    private fun newVerifier(): String {
        val bytes = ByteArray(32); SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /**
     * Asks the server to unpair only when a token is stored. A non-2xx answer throws before clear
     * runs, so a failed unpair keeps the local token; with no token the store is simply cleared.
     */
    fun logout() {
        sessions.readToken()?.let { token ->
            val response = request("/api/osch/v1/kakao/device-unpair", "POST", "{}", token)
            if (response.code !in 200..299) throw ApiException("기기 연결을 서버에서 해제하지 못했습니다. 웹 페이지의 기기 목록에서도 해제할 수 있습니다.")
        }
        sessions.clear()
    }

    fun rooms(): List<ChatRoom> {
        // The read-scoped bearer is fetched first because that call sets the bridge origin the
        // next line requires.
        val bearer = bridgeToken("read")
        val json = jsonRequest("/osch-kakao/api/v1/rooms", bearer, requireBridgeOrigin())
        // A response with no items array yields an empty list; entries that are not objects are
        // skipped.
        val items = json.optJSONArray("items") ?: return emptyList()
        return (0 until items.length()).mapNotNull { index ->
            val item = items.optJSONObject(index) ?: return@mapNotNull null
            // Avatar peer ids keep only entries of 1 to 32 digits, at most four: ["12", "abc",
            // "345"] becomes ["12", "345"].
            val avatarPeers = item.optJSONArray("avatarPeerIds") ?: JSONArray()
            ChatRoom(item.optString("id"), item.optString("name", "이름 없는 대화방"), item.optString("preview"),
                item.optString("previewAt"), item.optInt("unreadCount"), item.optString("type"), item.optString("avatarKind"),
                item.optString("peerId"), (0 until avatarPeers.length()).map { avatarPeers.optString(it) }.filter { it.matches(Regex("\\d{1,32}")) }.take(4),
                item.optBoolean("sendAllowed"), item.optString("sendReason"), item.optInt("memberCount"), item.optString("previewDirection"))
        }
    }

    /**
     * refresh appends ?refresh=1 to the listing request. Items whose id is not 64 lowercase hex
     * characters are dropped, while an invalid previewSha or path is kept as an empty string.
     */
    fun stickers(refresh: Boolean = false): List<KakaoSticker> {
        val path = "/osch-kakao/api/v1/stickers" + if (refresh) "?refresh=1" else ""
        val json = jsonRequest(path, bridgeToken("read"), requireBridgeOrigin())
        val items = json.optJSONArray("items") ?: JSONArray()
        return (0 until items.length()).mapNotNull { index ->
            val item = items.optJSONObject(index) ?: return@mapNotNull null
            val id = item.optString("id").takeIf { it.matches(Regex("[0-9a-f]{64}")) } ?: return@mapNotNull null
            // A path must be 1 to 256 letters, digits, underscore, dot, hyphen or slash, must be
            // relative and must not contain "..". So a/b.png passes, while ../x or /x becomes
            // empty.
            KakaoSticker(id, item.optString("previewSha").takeIf { it.matches(Regex("[0-9a-f]{64}")) }.orEmpty(),
                item.optString("label", "이모티콘"), item.optString("mediaType", "image/png"), item.optBoolean("live"),
                item.optString("path").takeIf { it.matches(Regex("[A-Za-z0-9_.\\-/]{1,256}")) && !it.startsWith("/") && ".." !in it }.orEmpty())
        }
    }

    /**
     * Reads readiness flags for one room. The error and version values try the camelCase key first
     * and the snake_case key second. A blank error and error_code give null, and
     * kakaoVersionSupported stays null when neither key is present.
     */
    fun stickerReadiness(roomId: String): StickerReadiness {
        val json = jsonRequest("/osch-kakao/api/v1/sticker-readiness?room=${encode(roomId)}", bridgeToken("read"), requireBridgeOrigin())
        return StickerReadiness(
            json.optBoolean("ready"), json.optBoolean("identity_verified"),
            json.optBoolean("runtime_context_available"), json.optBoolean("profile_user_verified"),
            json.optBoolean("target_room_available"), json.optBoolean("sticker_item_loaded"),
            json.optBoolean("sticker_room_view_model_bound"),
            json.optString("error").ifBlank { json.optString("error_code").takeIf { it.isNotBlank() } },
            json.optString("kakaoVersion").ifBlank { json.optString("kakao_version") },
            if (json.has("kakaoVersionSupported")) json.optBoolean("kakaoVersionSupported")
            else if (json.has("kakao_version_supported")) json.optBoolean("kakao_version_supported") else null,
        )
    }

    /**
     * A valid previewSha is fetched by hash; otherwise a live path is fetched through its digest.
     * A sticker with neither has no image.
     */
    fun stickerImage(sticker: KakaoSticker): ByteArray? = when {
        sticker.previewSha.isNotBlank() -> getImage("/osch-kakao/api/v1/emoticons/${encode(sticker.previewSha)}")
        sticker.path.isNotBlank() -> liveEmoticonImage(sticker.path)
        else -> null
    }

    /**
     * Rejects any path that fails the shape rules used in stickers. Otherwise it requests the
     * image by the SHA-256 of the path's UTF-8 bytes as 64 lowercase hex characters. The mask to
     * 0..255 matters: byte -1 formats as ff instead of ffffffff.
     */
    fun liveEmoticonImage(path: String): ByteArray? {
        if (!path.matches(Regex("[A-Za-z0-9_.\\-/]{1,256}")) || path.startsWith("/") || ".." in path) return null
        val digest = MessageDigest.getInstance("SHA-256").digest(path.toByteArray())
            .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
        return getImage("/osch-kakao/api/v1/emoticons/live/$digest")
    }

    /**
     * Only avatar kinds peer and room are served. A peer avatar is looked up by peerId, a room
     * avatar by roomId, and ids must be 1 to 64 letters, digits, underscores or hyphens. A cache
     * hit returns without a network call, and the lock is held only around map access, never
     * during the download.
     */
    fun profileImage(roomId: String, avatarKind: String, peerId: String): ByteArray? {
        val kind = avatarKind.takeIf { it == "peer" || it == "room" } ?: return null
        val externalId = if (kind == "peer") peerId else roomId
        if (!externalId.matches(Regex("[A-Za-z0-9_-]{1,64}"))) return null
        val key = "$kind:$externalId"
        synchronized(avatarCache) { avatarCache[key] }?.let { return it }
        val response = requestImage("/osch-kakao/api/v1/avatars/$kind/${encode(externalId)}", bridgeToken("read"), requireBridgeOrigin())
        // A 401 throws so the caller sees expired bridge auth. A 404, other failures and empty
        // bodies return null without caching, so they are tried again next time.
        if (response.code == 401) throw ApiException("브리지 인증이 만료되었습니다. 잠시 후 다시 시도해 주세요.", 401)
        if (response.code == 404) return null
        if (response.code !in 200..299 || response.bytes.isEmpty()) return null
        synchronized(avatarCache) { avatarCache[key] = response.bytes }
        return response.bytes
    }

    /**
     * Fetches up to 100 messages per page. after and before are alternative cursors; with neither,
     * no cursor is sent. For example, after set to c1 adds &after=c1 to the query.
     */
    fun messages(roomId: String, after: String? = null, before: String? = null): MessagePage {
        // Passing both cursors throws IllegalArgumentException before any token is requested.
        require(after == null || before == null)
        val bearer = bridgeToken("read")
        val cursor = after?.let { "&after=${encode(it)}" } ?: before?.let { "&before=${encode(it)}" }.orEmpty()
        val json = jsonRequest("/osch-kakao/api/v1/rooms/${encode(roomId)}/messages?limit=100$cursor", bearer, requireBridgeOrigin())
        val items = json.optJSONArray("items") ?: JSONArray()
        val messages = (0 until items.length()).mapNotNull { index ->
            val item = items.optJSONObject(index) ?: return@mapNotNull null
            val attachment = item.optJSONObject("attachment")
            val attachments = item.optJSONArray("attachments") ?: JSONArray()
            val reply = item.optJSONObject("reply")?.let {
                MessageReply(it.optString("id"), it.optString("senderName"), it.optString("text"))
            }
            // Reactions keep only entries with a non-blank label and a count of at least 1; a
            // missing reactions array gives an empty list.
            val reactionItems = item.optJSONArray("reactions")
            val reactions = buildList {
                if (reactionItems != null) for (reactionIndex in 0 until reactionItems.length()) {
                    val reaction = reactionItems.optJSONObject(reactionIndex) ?: continue
                    val label = reaction.optString("label"); val count = reaction.optInt("count", 0)
                    if (label.isNotBlank() && count >= 1) add(MessageReaction(label, count, reaction.optBoolean("isMine")))
                }
            }
            // attachments is built from the attachments array as index and byte pairs.
            // attachment comes from the single attachment object, with empty strings and zeros
            // when that object is absent.
            ChatMessage(
                item.optString("id"), item.optString("text"), item.optString("direction"),
                item.optString("senderName"), item.optString("kind"), item.optString("createdAt"), senderId = item.optString("senderId"), entityKey = item.optString("entityKey"),
                attachments = (0 until attachments.length()).mapNotNull { attachments.optJSONObject(it)?.let { a -> MessageAttachment(a.optInt("index"), a.optLong("bytes")) } },
                attachment = MessageAttachmentMeta(attachment?.optString("name").orEmpty(), attachment?.optString("mime").orEmpty(), attachment?.optLong("bytes") ?: 0L, attachment?.optInt("count") ?: 0),
                emoticonSha256 = item.optJSONObject("emoticon")?.optString("sha256").orEmpty(), reply = reply,
                type = item.optInt("type"), reactions = reactions, emoticonPath = item.optJSONObject("emoticon")?.optString("path").orEmpty(),
            )
        }
        // org.json reports a JSON null through optString as the text null, so that text is treated
        // like a blank cursor and becomes Kotlin null.
        return MessagePage(messages, json.optString("latestCursor").takeIf { it.isNotBlank() && it != "null" },
            json.optString("nextCursor").takeIf { it.isNotBlank() && it != "null" }, json.optBoolean("hasMore"))
    }

    /**
     * Searches 50 results at a time from offset, clamped so -5 becomes 0, optionally limited to
     * one room. Results missing roomId or messageId are dropped; hasMore tells the caller whether
     * to ask again with a larger offset.
     */
    fun searchMessages(query: String, offset: Int = 0, roomId: String? = null): MessageSearchPage {
        val roomQuery = roomId?.let { "&room=${encode(it)}" }.orEmpty()
        val json = jsonRequest("/osch-kakao/api/v1/search?q=${encode(query)}&limit=50&offset=${offset.coerceAtLeast(0)}$roomQuery", bridgeToken("read"), requireBridgeOrigin())
        val items = json.optJSONArray("items") ?: JSONArray()
        return MessageSearchPage((0 until items.length()).mapNotNull { index ->
            val item = items.optJSONObject(index) ?: return@mapNotNull null
            val messageId = item.optString("messageId")
            val indexedRoomId = item.optString("roomId")
            val snippet = item.optString("snippet")
            if (indexedRoomId.isBlank() || messageId.isBlank()) null else MessageSearchResult(indexedRoomId, item.optString("roomName", "이름 없는 대화방"), messageId, item.optString("senderName"), snippet, item.optString("createdAt"))
        }, json.optBoolean("hasMore"))
    }

    /**
     * Parses both bounds as ISO dates and widens the query by a day on each side, so day D to day
     * E asks for D−1 through E+1, up to 500 items. A bound that does not parse throws
     * DateTimeParseException.
     */
    fun schedules(from: String, to: String): List<OschSchedule> {
        val queryFrom = LocalDate.parse(from).minusDays(1).toString()
        val queryTo = LocalDate.parse(to).plusDays(1).toString()
        val json = scheduleRequest("GET", "/api/osch/v1/kakao/schedules?from=${encode(queryFrom)}&to=${encode(queryTo)}&limit=500")
        val items = json.optJSONArray("items") ?: JSONArray()
        return (0 until items.length()).mapNotNull { toSchedule(items.optJSONObject(it) ?: return@mapNotNull null) }
    }

    fun createSchedule(schedule: OschSchedule): OschSchedule {
        // Creation sends the schedule's own id in the body; updateSchedule omits it because the id
        // is in the path. Either way, a response without an item object throws.
        val response = scheduleRequest("POST", "/api/osch/v1/kakao/schedules", schedule.toJson(includeId = true))
        return response.optJSONObject("item")?.let(::toSchedule) ?: throw ApiException("저장된 일정 응답이 올바르지 않습니다.")
    }

    fun updateSchedule(schedule: OschSchedule): OschSchedule {
        val response = scheduleRequest("PATCH", "/api/osch/v1/kakao/schedules/${encode(schedule.id)}", schedule.toJson(includeId = false))
        return response.optJSONObject("item")?.let(::toSchedule) ?: throw ApiException("수정된 일정 응답이 올바르지 않습니다.")
    }

    /**
     * Status and ok checks happen in scheduleRequest; the returned body is ignored.
     */
    fun deleteSchedule(id: String) { scheduleRequest("DELETE", "/api/osch/v1/kakao/schedules/${encode(id)}") }

    /**
     * Deletes the Google event linked to a schedule through the bridge. It needs the linked
     * calendar and event ids, a time zone ZoneId accepts and an end time. All-day bounds are sent
     * as local dates in that zone; timed bounds are sent unchanged.
     */
    fun deleteGoogleEvent(schedule: OschSchedule) {
        val calendarId = schedule.googleCalendarId ?: throw ApiException("Google 캘린더 정보가 없습니다.")
        val eventId = schedule.googleEventId ?: throw ApiException("Google 일정 정보가 없습니다.")
        val zone = runCatching { ZoneId.of(schedule.timeZone) }.getOrElse { throw ApiException("일정 시간대를 확인할 수 없습니다.") }
        val googleEnd = schedule.endAt ?: throw ApiException("Google Calendar 동기화에는 종료 시각이 필요합니다.")
        // Example: an all-day start of 15:00Z in a zone at UTC+9 becomes the following local date,
        // because adding nine hours passes midnight.
        val start = if (schedule.allDay) Instant.parse(schedule.startAt).atZone(zone).toLocalDate().toString() else schedule.startAt
        val end = if (schedule.allDay) Instant.parse(googleEnd).atZone(zone).toLocalDate().toString() else googleEnd
        val payload = linkedMapOf<String, Any?>(
            "operation" to "delete", "calendarId" to calendarId, "eventId" to eventId,
            "title" to schedule.title,
            "description" to schedule.description, "location" to schedule.location,
            "allDay" to schedule.allDay, "start" to start,
            "end" to end,
            "timeZone" to schedule.timeZone,
        )
        schedule.recurrenceUntil?.let { payload["recurrenceUntil"] = it }
        // The hash covers the payload before intentId and payloadHash are added. The same hash and
        // intent are bound into the write token below and sent in the body, so the body must be
        // built from this same map.
        val payloadHash = sha256Hex(canonicalCalendarPayload(payload))
        // The intent input joins the schedule id, the word delete and the event id, so repeating a
        // delete of the same event passes the same input.
        val intentId = stableCalendarIntent("${schedule.id}:delete:$eventId")
        val token = bridgeToken("calendar_write", intentId = intentId, payloadHash = payloadHash)
        val body = JSONObject(payload).put("intentId", intentId).put("payloadHash", payloadHash).toString()
        val response = request("/osch-kakao/api/v1/calendar/write", "POST", body, token, requireBridgeOrigin())
        // A 404 or a calendar_not_found error counts as already deleted; every other failure
        // throws.
        if (response.code == 404) return
        if (response.code !in 200..299) {
            val error = runCatching { JSONObject(response.body).optString("error") }.getOrNull()
            if (error != "calendar_not_found") throw ApiException("Google Calendar 일정을 삭제하지 못했습니다. (${response.code})")
        }
    }

    /**
     * Reads one schedule from the main site with the device token. A 401 clears the stored token,
     * and a 404 or a missing item returns null. A 2xx body without ok true throws.
     */
    fun findSchedule(id: String): OschSchedule? {
        val deviceToken = sessions.readToken() ?: throw ApiException("기기 연결이 필요합니다. 다시 연결해 주세요.")
        val response = request("/api/osch/v1/kakao/schedules/${encode(id)}", "GET", origin = OSCH_ORIGIN, bearer = deviceToken)
        if (response.code == 401) { sessions.clear(); throw ApiException("기기 연결이 만료되었습니다. OSCH에 다시 연결해 주세요.") }
        if (response.code == 404) return null
        if (response.code !in 200..299) throw ApiException("OSCH 일정을 불러오지 못했습니다. (${response.code})")
        val json = JSONObject(response.body)
        if (!json.optBoolean("ok")) throw ApiException("OSCH 일정을 불러오지 못했습니다.")
        return json.optJSONObject("item")?.let(::toSchedule)
    }

    fun googleCalendars(): List<GoogleCalendar> {
        // The calendar_read scope is passed to jsonRequest too, so its 401 retry mints a
        // calendar_read token rather than a read one.
        val json = jsonRequest("/osch-kakao/api/v1/calendar/calendars", bridgeToken("calendar_read"), requireBridgeOrigin(), scope = "calendar_read")
        val items = json.optJSONArray("items") ?: JSONArray()
        return (0 until items.length()).mapNotNull { index ->
            val item = items.optJSONObject(index) ?: return@mapNotNull null
            val id = item.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Calendars without an id are dropped. The name falls back to the id and the time zone
            // to Asia/Seoul. backgroundColor is kept only in #RRGGBB form, so #1a2B3c passes and
            // #abc becomes null.
            GoogleCalendar(id, item.optString("name").ifBlank { id }, item.optString("timeZone", "Asia/Seoul"), item.optBoolean("primary"), item.optBoolean("writable"), item.optString("backgroundColor").takeIf { it.matches(Regex("#[0-9a-fA-F]{6}")) })
        }
    }

    /**
     * Lists events between from and toExclusive as given. Events missing id, calendarId, start or
     * end are dropped. recurringEventId and originalStart treat blank or the text null as absent,
     * and recurrence keeps only non-blank lines.
     */
    fun googleCalendarEvents(from: String, toExclusive: String): List<GoogleCalendarEvent> {
        val json = jsonRequest("/osch-kakao/api/v1/calendar/events?from=${encode(from)}&to=${encode(toExclusive)}", bridgeToken("calendar_read"), requireBridgeOrigin(), scope = "calendar_read")
        val items = json.optJSONArray("items") ?: JSONArray()
        return (0 until items.length()).mapNotNull { index ->
            val item = items.optJSONObject(index) ?: return@mapNotNull null
            val id = item.optString("id"); val calendarId = item.optString("calendarId")
            val start = item.optString("start"); val end = item.optString("end")
            if (id.isBlank() || calendarId.isBlank() || start.isBlank() || end.isBlank()) return@mapNotNull null
            GoogleCalendarEvent(
                id, calendarId, item.optString("calendarName", calendarId),
                item.optString("timeZone", "Asia/Seoul"),
                item.optBoolean("calendarWritable"), item.optString("title", "(제목 없는 일정)"),
                item.optString("description"), item.optString("location"),
                start,
                end,
                item.optBoolean("allDay"), item.optString("recurringEventId").takeIf { it.isNotBlank() && it != "null" },
                item.optString("originalStart").takeIf { it.isNotBlank() && it != "null" },
                (0 until (item.optJSONArray("recurrence") ?: JSONArray()).length()).map { (item.optJSONArray("recurrence") ?: JSONArray()).optString(it) }.filter { it.isNotBlank() },
            )
        }
    }

    /**
     * Creates or updates the Google event for a schedule. An existing googleCalendarId wins over
     * selectedCalendarId. The operation is create when the schedule has no googleEventId and
     * update otherwise, and the result carries the calendar and event ids the bridge returns.
     */
    fun writeGoogleSchedule(schedule: OschSchedule, selectedCalendarId: String): GoogleCalendarLink {
        val calendarId = schedule.googleCalendarId ?: selectedCalendarId
        val zone = runCatching { ZoneId.of(schedule.timeZone) }.getOrElse { throw ApiException("일정 시간대를 확인할 수 없습니다.") }
        val googleEnd = schedule.endAt ?: throw ApiException("Google Calendar 동기화에는 종료 시각이 필요합니다.")
        val start = if (schedule.allDay) Instant.parse(schedule.startAt).atZone(zone).toLocalDate().toString() else schedule.startAt
        val end = if (schedule.allDay) Instant.parse(googleEnd).atZone(zone).toLocalDate().toString() else googleEnd
        val operation = if (schedule.googleEventId == null) "create" else "update"
        val payload = linkedMapOf<String, Any?>(
            "operation" to operation, "calendarId" to calendarId, "title" to schedule.title,
            "description" to schedule.description, "location" to schedule.location,
            "allDay" to schedule.allDay, "start" to start,
            "end" to end,
            "timeZone" to schedule.timeZone, "recurrence" to schedule.recurrence,
        )
        schedule.googleEventId?.let { payload["eventId"] = it }
        schedule.recurrenceUntil?.let { payload["recurrenceUntil"] = it }
        val payloadHash = sha256Hex(canonicalCalendarPayload(payload))
        // A create and later updates of the same schedule pass the same intent input; only
        // payloadHash differs when the content differs.
        val intentId = stableCalendarIntent(schedule.id)
        val bearer = bridgeToken("calendar_write", intentId = intentId, payloadHash = payloadHash)
        val body = JSONObject(payload).put("intentId", intentId).put("payloadHash", payloadHash).toString()
        val response = request("/osch-kakao/api/v1/calendar/write", "POST", body, bearer, requireBridgeOrigin())
        if (response.code !in 200..299) {
            // Several server errors share one message: reauthorization_required and
            // auth_unavailable both ask to recheck auth, and duplicate_intent and intent_conflict
            // both report an ambiguous result.
            val message = when (runCatching { JSONObject(response.body).optString("error") }.getOrNull()) {
                "calendar_reauthorization_required" -> "Google Calendar 인증을 다시 확인해 주세요."
                "calendar_read_only" -> "선택한 Google 캘린더는 읽기 전용입니다."
                "calendar_auth_unavailable" -> "Google Calendar 인증을 다시 확인해 주세요."
                "calendar_duplicate_intent" -> "동기화 응답이 모호합니다. Google Calendar를 새로고침한 뒤 다시 시도해 주세요."
                "calendar_intent_conflict" -> "동기화 응답이 모호합니다. Google Calendar를 새로고침한 뒤 다시 시도해 주세요."
                "calendar_write_unconfirmed" -> "Google 저장 결과를 확인하지 못했습니다. 새로고침으로 중복 여부를 확인해 주세요."
                else -> "Google Calendar 동기화에 실패했습니다. (${response.code})"
            }
            throw ApiException(message)
        }
        val event = JSONObject(response.body).optJSONObject("event") ?: throw ApiException("Google Calendar 응답에 일정 정보가 없습니다.")
        // A calendarId missing from the returned event falls back to the id that was sent; a blank
        // event id throws.
        val eventId = event.optString("id"); val returnedCalendarId = event.optString("calendarId", calendarId)
        if (eventId.isBlank() || returnedCalendarId.isBlank()) throw ApiException("Google Calendar 응답의 일정 식별자가 올바르지 않습니다.")
        return GoogleCalendarLink(returnedCalendarId, eventId)
    }

    /**
     * Deletes an event taken from googleCalendarEvents. A read-only calendar is refused locally
     * before any token is requested. recurringEventId and originalStart join the hashed payload
     * only when present.
     */
    fun deleteGoogleCalendarEvent(event: GoogleCalendarEvent) {
        if (!event.calendarWritable) throw ApiException("읽기 전용 Google 캘린더입니다.")
        val payload = linkedMapOf<String, Any?>(
            "operation" to "delete",
            "calendarId" to event.calendarId,
            "eventId" to event.id,
            "title" to event.title,
            "description" to event.description,
            "location" to event.location,
            "allDay" to event.allDay,
            "start" to event.start,
            "end" to event.end,
            "timeZone" to event.timeZone,
        )
        event.recurringEventId?.let { payload["recurringEventId"] = it }
        event.originalStart?.let { payload["originalStart"] = it }
        val payloadHash = sha256Hex(canonicalCalendarPayload(payload))
        // The intent input joins the calendar id, delete and the event id, so deleting the same
        // event again repeats that input.
        val intentId = stableCalendarIntent("${event.calendarId}:delete:${event.id}")
        val bearer = bridgeToken("calendar_write", intentId = intentId, payloadHash = payloadHash)
        val body = JSONObject(payload).put("intentId", intentId).put("payloadHash", payloadHash).toString()
        val response = request("/osch-kakao/api/v1/calendar/write", "POST", body, bearer, requireBridgeOrigin())
        // As in deleteGoogleEvent, 404 and calendar_not_found count as success; calendar_read_only
        // gets its own message.
        if (response.code == 404) return
        if (response.code !in 200..299) {
            val error = runCatching { JSONObject(response.body).optString("error") }.getOrNull()
            if (error != "calendar_not_found") throw ApiException(
                when (error) {
                    "calendar_read_only" -> "읽기 전용 Google 캘린더입니다."
                    else -> "Google 일정을 삭제하지 못했습니다. (${response.code})"
                },
            )
        }
    }

    /**
     * Every schedule call to the main site goes through here with the device token. A 401 clears
     * the stored token before throwing, so later calls ask for reconnection. A 2xx body must also
     * carry ok true.
     */
    private fun scheduleRequest(method: String, path: String, body: String? = null): JSONObject {
        val deviceToken = sessions.readToken() ?: throw ApiException("기기를 OSCH에 다시 연결해 주세요.")
        val response = request(path, method, body, origin = OSCH_ORIGIN, bearer = deviceToken)
        if (response.code == 401) { sessions.clear(); throw ApiException("기기 연결이 해제되었거나 만료되었습니다. 다시 연결해 주세요.") }
        if (response.code !in 200..299) {
            val message = when (runCatching { JSONObject(response.body).optString("error") }.getOrNull()) {
                "schedule_id_conflict" -> "같은 일정 식별자가 다른 내용으로 이미 사용되었습니다. 내용을 확인한 뒤 다시 작성해 주세요."
                "invalid_schedule" -> "일정 정보를 확인해 주세요. 종료 시각은 시작 시각보다 늦어야 합니다."
                "not_found" -> "일정을 찾을 수 없습니다. 새로고침해 주세요."
                else -> "OSCH 일정 요청에 실패했습니다. (${response.code})"
            }
            throw ApiException(message)
        }
        val json = JSONObject(response.body)
        if (!json.optBoolean("ok")) throw ApiException("OSCH 일정 응답을 확인할 수 없습니다.")
        return json
    }

    /**
     * Attachment and emoticon images go through getImage. A 401 throws; any other failure yields
     * null, including the synthetic 413 and 415 from requestImage.
     */
    fun attachmentImage(entityKey: String, index: Int): ByteArray? =
        getImage("/osch-kakao/api/v1/attachments/${encode(entityKey)}/$index")

    fun emoticonImage(sha256: String): ByteArray? =
        getImage("/osch-kakao/api/v1/emoticons/${encode(sha256)}")

    private fun getImage(path: String): ByteArray? {
        // Kotlin evaluates arguments left to right, so bridgeToken records the origin before
        // requireBridgeOrigin reads it.
        val response = requestImage(path, bridgeToken("read"), requireBridgeOrigin())
        if (response.code == 401) throw ApiException("브리지 인증이 만료되었습니다. 잠시 후 다시 시도해 주세요.", 401)
        return response.bytes.takeIf { response.code == 200 && it.isNotEmpty() }
    }

    /**
     * Streams one attachment to a new temp file in an attachments subdirectory of cacheDir and
     * returns it with its MIME type. The file is created only after a 200 and an acceptable
     * declared length. Any failure after that deletes it, so callers never receive a partial file.
     */
    fun downloadAttachment(
        cacheDir: File,
        entityKey: String,
        index: Int,
        mimeHint: String,
    ): DownloadedAttachment {
        // The origin is read before bridgeToken runs, so this uses the origin recorded by an
        // earlier token request.
        val origin = requireBridgeOrigin()
        val bearer = bridgeToken("read")
        val connection = (URL("$origin/osch-kakao/api/v1/attachments/${encode(entityKey)}/$index").openConnection()
                as HttpURLConnection).apply {
            requestMethod = "GET"
            // Redirects are not followed, so a 3xx reaches the non-200 check and throws.
            instanceFollowRedirects = false
            connectTimeout = 15000
            readTimeout = 60000
            setRequestProperty("Origin", origin)
            setRequestProperty("Accept", "application/octet-stream,image/*,audio/*,video/*,application/pdf")
            setRequestProperty("Cache-Control", "no-store")
            setRequestProperty("Authorization", "Bearer $bearer")
        }
        val directory = File(cacheDir, "kakao-attachments").also { it.mkdirs() }
        var destination: File? = null
        try {
            val code = connection.responseCode
            if (code == 401) throw ApiException("브리지 인증이 만료되었습니다. 잠시 후 다시 시도해 주세요.", 401)
            if (code != 200) throw ApiException("첨부파일을 가져오지 못했습니다. ($code)")
            // contentLengthLong is -1 when the server sends no length. The pre-check then passes
            // and only the streaming count enforces the limit.
            val expectedLength = connection.contentLengthLong
            if (expectedLength > MAX_ATTACHMENT_BYTES) throw ApiException("첨부파일이 너무 큽니다. (최대 100MB)")
            val contentType = connection.contentType?.substringBefore(';')?.trim()?.lowercase().orEmpty()
            // A generic binary response falls back to the caller's hint when it looks like a MIME type.
            val mime = when {
                // A missing Content-Type leaves contentType empty, which is not octet-stream, so
                // mime is empty and the extension is .bin. Example: octet-stream with hint
                // audio/ogg gives audio/ogg and .ogg.
                contentType != "application/octet-stream" -> contentType
                mimeHint.matches(Regex("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")) -> mimeHint
                else -> "application/octet-stream"
            }
            // Any type not listed, image/gif included, is saved with .bin.
            val extension = when (mime) {
                "image/jpeg" -> ".jpg"; "image/png" -> ".png"; "image/webp" -> ".webp"
                "audio/mpeg" -> ".mp3"; "audio/ogg" -> ".ogg"
                "audio/wav", "audio/x-wav" -> ".wav"; "video/mp4" -> ".mp4"; "video/webm" -> ".webm"
                "application/pdf" -> ".pdf"; else -> ".bin"
            }
            val file = File.createTempFile("attachment-", extension, directory)
            destination = file; var total = 0L
            connection.inputStream.use { input -> file.outputStream().use { output ->
                val buffer = ByteArray(32768)
                while (true) {
                    val read = input.read(buffer); if (read < 0) break
                    total += read
                    // The count is checked before writing, so no more than the limit ever reaches
                    // the file.
                    if (total > MAX_ATTACHMENT_BYTES) throw ApiException("첨부파일이 너무 큽니다. (최대 100MB)")
                    output.write(buffer, 0, read)
                }
            } }
            // With a declared length, a shorter or longer body throws; with no length, only the
            // size limit applies.
            if (expectedLength >= 0 && total != expectedLength) throw ApiException("첨부파일 다운로드가 완전하지 않습니다.")
            return DownloadedAttachment(file, mime)
        } catch (error: Exception) {
            // Deletes the partial file and rethrows the original exception. destination is still
            // null if the failure came before the file existed.
            destination?.delete(); throw error
        } finally {
            // Runs on success and failure, after use has already closed both streams.
            connection.disconnect()
        }
    }

    /**
     * Registers send approval for one room. Each call uses a new random intent, and the send token
     * is bound to that intent and room.
     */
    fun approveSend(roomId: String) {
        val intentId = UUID.randomUUID().toString()
        val bearer = bridgeToken("send", intentId, roomId)
        val response = request("/osch-kakao/api/v1/send-approve", "POST", JSONObject()
            .put("roomId", roomId).put("intentId", intentId).toString(), bearer, requireBridgeOrigin())
        if (response.code !in 200..299) throw ApiException(
            when (runCatching { JSONObject(response.body).optString("error") }.getOrNull()) {
                "room_not_found" -> "대화방을 찾을 수 없습니다."
                else -> "이 대화방의 발신 허용을 등록하지 못했습니다. (${response.code})"
            },
        )
    }

    /**
     * Queues a text message. A caller-supplied intentId is bound into the token with the room and
     * sent in the body. The result is the receipt id and status, falling back to intentId and
     * pending when the body lacks them or is not JSON. The HTTP status is passed on in
     * ApiException.
     */
    fun send(
        roomId: String,
        text: String,
        replyTo: ReplyTarget? = null,
        intentId: String = UUID.randomUUID().toString(),
    ): Pair<String, String> {
        val bearer = bridgeToken("send", intentId, roomId)
        val body = JSONObject().put("roomId", roomId).put("text", text).put("intentId", intentId)
        replyTo?.let {
            // The reply object copies the message id, sender id and type from ReplyTarget.
            body.put("replyTo", JSONObject().put("messageId", it.messageId)
                .put("senderId", it.senderId).put("type", it.type))
        }
        val response = request("/osch-kakao/api/v1/send", "POST", body.toString(), bearer, requireBridgeOrigin())
        if (response.code !in 200..299) {
            throw ApiException(
                when (runCatching { JSONObject(response.body).optString("error") }.getOrNull()) {
                    "send_scope_blocked" -> "이 대화방은 발신이 허용되지 않습니다."
                    else -> "메시지를 전송 큐에 넣지 못했습니다. (${response.code})"
                },
                response.code,
            )
        }
        val queued = runCatching { JSONObject(response.body) }.getOrNull()
        return (queued?.optString("receiptId")?.takeIf(String::isNotBlank) ?: intentId) to
            (queued?.optString("status")?.takeIf(String::isNotBlank) ?: "pending")
    }

    /**
     * Same flow as send, with stickerId in place of text. sticker_unavailable gets a message
     * asking for the list to be refreshed.
     */
    fun sendSticker(
        roomId: String,
        stickerId: String,
        intentId: String = UUID.randomUUID().toString(),
    ): Pair<String, String> {
        val bearer = bridgeToken("send", intentId, roomId)
        val body = JSONObject().put("roomId", roomId).put("stickerId", stickerId)
            .put("intentId", intentId).toString()
        val response = request("/osch-kakao/api/v1/send", "POST", body, bearer, requireBridgeOrigin())
        if (response.code !in 200..299) {
            throw ApiException(when (runCatching { JSONObject(response.body).optString("error") }.getOrNull()) {
                "sticker_unavailable" -> "이 스티커를 사용할 수 없습니다. 목록을 새로고침해 주세요."
                "send_scope_blocked" -> "이 대화방은 발신이 허용되지 않습니다."
                else -> "스티커를 전송 큐에 넣지 못했습니다. (${response.code})"
            }, response.code)
        }
        val queued = runCatching { JSONObject(response.body) }.getOrNull()
        return (queued?.optString("receiptId")?.takeIf(String::isNotBlank) ?: intentId) to
            (queued?.optString("status")?.takeIf(String::isNotBlank) ?: "pending")
    }

    /**
     * Same flow as send, posted to send-media with kind, name and data exactly as given.
     */
    fun sendMedia(
        roomId: String,
        kind: String,
        name: String,
        data: String,
        intentId: String = UUID.randomUUID().toString(),
    ): Pair<String, String> {
        val bearer = bridgeToken("send", intentId, roomId)
        val body = JSONObject().put("roomId", roomId).put("intentId", intentId)
            .put("kind", kind).put("name", name).put("data", data)
        val response = request("/osch-kakao/api/v1/send-media", "POST", body.toString(), bearer, requireBridgeOrigin())
        if (response.code !in 200..299) {
            throw ApiException(when (runCatching { JSONObject(response.body).optString("error") }.getOrNull()) {
                "send_scope_blocked" -> "이 대화방은 발신이 허용되지 않습니다."
                "invalid_media" -> "보낼 수 없는 파일입니다."
                else -> "파일을 전송 큐에 넣지 못했습니다. (${response.code})"
            }, response.code)
        }
        val queued = runCatching { JSONObject(response.body) }.getOrNull()
        return (queued?.optString("receiptId")?.takeIf(String::isNotBlank) ?: intentId) to
            (queued?.optString("status")?.takeIf(String::isNotBlank) ?: "pending")
    }

    /**
     * Queues a reaction with the same token and fallback rules as send. held is true only when the
     * response says true. An error field in a 2xx body is returned in the result instead of
     * thrown.
     */
    fun sendReaction(
        roomId: String, messageId: String, reactionCode: String,
        intentId: String = UUID.randomUUID().toString(),
    ): ReactionSendResult {
        val body = JSONObject().put("roomId", roomId).put("messageId", messageId)
            .put("reactionCode", reactionCode).put("intentId", intentId).toString()
        val response = request(
            "/osch-kakao/api/v1/reactions", "POST", body, bridgeToken("send", intentId, roomId), requireBridgeOrigin(),
        )
        if (response.code !in 200..299) throw ApiException(
            when (runCatching { JSONObject(response.body).optString("error") }.getOrNull()) {
                "send_intent_conflict" -> "이미 처리 중인 반응 요청입니다."
                "kakao_version_unsupported" -> "카카오톡 버전이 아직 지원되지 않습니다."
                "reaction_target_invalid" -> "반응 대상 메시지를 찾을 수 없습니다."
                "reaction_scope_blocked" -> "이 대화방에서는 반응을 보낼 수 없습니다."
                "s6_unavailable" -> "발신 기기를 확인할 수 없습니다."
                else -> "반응을 전송 큐에 넣지 못했습니다. (${response.code})"
            }, response.code,
        )
        val json = runCatching { JSONObject(response.body) }.getOrNull()
        return ReactionSendResult(
            json?.optString("receiptId")?.takeIf(String::isNotBlank) ?: intentId,
            json?.optString("status")?.takeIf(String::isNotBlank) ?: "pending",
            json?.optBoolean("held") == true,
            json?.optString("error")?.takeIf(String::isNotBlank),
        )
    }

    /**
     * Polls a queued send by receipt id. Status defaults to pending, a blank error becomes null,
     * and messageId may be empty.
     */
    fun sendStatus(receiptId: String): QueueSendStatus {
        val json = jsonRequest("/osch-kakao/api/v1/sends/${encode(receiptId)}",
            bridgeToken("read"), requireBridgeOrigin())
        return QueueSendStatus(json.optString("status", "pending"),
            json.optString("error").takeIf(String::isNotBlank), json.optString("messageId"))
    }

    /**
     * Exchanges the stored device token for a bridge bearer of the given scope and records the
     * bridge origin from the same response. The path starts with /api, so request always sends it
     * to the main site.
     */
    private fun bridgeToken(
        scope: String,
        intentId: String? = null,
        roomId: String? = null,
        payloadHash: String? = null,
    ): String {
        val body = JSONObject().put("scope", scope)
        // send tokens bind intentId and roomId, and calendar_write tokens bind intentId and
        // payloadHash. read and calendar_read send the scope alone.
        if (scope == "send") body.put("intentId", intentId).put("roomId", roomId)
        if (scope == "calendar_write") body.put("intentId", intentId).put("payloadHash", payloadHash)
        val deviceToken = sessions.readToken() ?: throw ApiException("태블릿을 다시 연결해 주세요.")
        val response = request("/api/osch/v1/kakao/device-token", "POST", body.toString(), bearer = deviceToken)
        // A 401 here means the device token itself was rejected, so it is cleared and pairing must
        // be repeated.
        if (response.code == 401) { sessions.clear(); throw ApiException("로그인이 만료되었습니다. 다시 로그인해 주세요.") }
        if (response.code !in 200..299) throw ApiException("브리지 인증에 실패했습니다. (${response.code})")
        val token = JSONObject(response.body).optString("token")
        if (token.isBlank()) throw ApiException("브리지 토큰이 비어 있습니다.")
        val origin = JSONObject(response.body).optString("bridgeOrigin")
        // An https origin with a host and an optional port passes. The same value with a trailing
        // slash fails because its raw path is /, and an http origin fails on the scheme.
        val uri = runCatching { URI(origin) }.getOrNull()
        // Only a bare https origin is accepted: no path, user info, query or fragment.
        if (uri?.scheme != "https" || uri.host.isNullOrBlank() || uri.rawPath.orEmpty().isNotEmpty() ||
            uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null || origin != "https://${uri.rawAuthority}") {
            throw ApiException("브리지 주소를 확인할 수 없습니다.")
        }
        // Written only after validation, replacing whatever an earlier response supplied.
        bridgeOrigin = origin
        return token
    }

    /**
     * Throws until a bridgeToken call has succeeded in this instance.
     */
    private fun requireBridgeOrigin() =
        bridgeOrigin ?: throw ApiException("브리지 연결 주소를 받지 못했습니다.")

    /**
     * GETs a bridge JSON resource and retries once with a newly minted token of the given scope
     * after a 401; a second 401 throws with code 401. Other non-2xx codes and unparseable bodies
     * throw with the status. A body whose ok is not true throws with the server's error text.
     */
    private fun jsonRequest(path: String, bearer: String, origin: String, scope: String = "read"): JSONObject {
        var response = request(path, "GET", bearer = bearer, origin = origin)
        if (response.code == 401) {
            // The retry reuses the origin passed in, even though bridgeToken may have just
            // recorded a new one.
            response = request(path, "GET", bearer = bridgeToken(scope), origin = origin)
        }
        if (response.code == 401) throw ApiException("브리지 인증이 만료되었습니다. 잠시 후 다시 시도해 주세요.", 401)
        if (response.code !in 200..299) throw ApiException("서버 요청에 실패했습니다. (${response.code})", response.code)
        val parsed = runCatching { JSONObject(response.body) }
            .getOrElse { throw ApiException("서버 응답을 해석하지 못했습니다. (${response.code})", response.code) }
        if (!parsed.optBoolean("ok")) throw ApiException(parsed.optString("error", "서버 오류"))
        return parsed
    }

    /**
     * Downloads an image into memory, with shorter timeouts than other requests and no redirects.
     * Bytes come back only for a 200 with one of four image types within MAX_IMAGE_BYTES. Other
     * outcomes return empty bytes with a code: the server's own status, 415 for another content
     * type, or 413 when too large.
     */
    private fun requestImage(path: String, bearer: String, origin: String): ImageResponse {
        val connection = (URL("$origin$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"; instanceFollowRedirects = false
            connectTimeout = 10000; readTimeout = 15000
            setRequestProperty("Origin", origin)
            setRequestProperty("Accept", "image/jpeg,image/png,image/webp,image/gif")
            setRequestProperty("Cache-Control", "no-store")
            setRequestProperty("Authorization", "Bearer $bearer")
        }
        try {
            val code = connection.responseCode
            if (code != 200) return ImageResponse(code, ByteArray(0))
            val contentType = connection.contentType?.substringBefore(';')?.trim()?.lowercase()
            // A missing content type is null, which is not in the set, so it also yields 415.
            if (contentType !in setOf("image/jpeg", "image/png", "image/webp", "image/gif")) {
                return ImageResponse(415, ByteArray(0))
            }
            if (connection.contentLengthLong > MAX_IMAGE_BYTES) return ImageResponse(413, ByteArray(0))
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer); if (read < 0) break
                    // The check runs before each write. At 100 bytes under the limit, a full
                    // 8192-byte read aborts with 413 and nothing is returned.
                    if (output.size() + read > MAX_IMAGE_BYTES) return ImageResponse(413, ByteArray(0))
                    output.write(buffer, 0, read)
                }
            }
            return ImageResponse(code, output.toByteArray())
        } finally { connection.disconnect() }
    }

    /**
     * Sends one HTTP request and returns the status and body text without judging the status. The
     * connection is disconnected on every path.
     */
    private fun request(
        path: String,
        method: String,
        body: String? = null,
        bearer: String? = null,
        origin: String = OSCH_ORIGIN,
    ): Response {
        // Bridge paths go to the given origin; all other paths go to the main site.
        val resolvedOrigin = if (path.startsWith("/osch-kakao/")) origin else OSCH_ORIGIN
        val connection = (URL("$resolvedOrigin$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15000; readTimeout = 30000
            // The Origin header always carries the origin argument, not resolvedOrigin.
            setRequestProperty("Origin", origin); setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-store")
            bearer?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
        try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // String.toByteArray defaults to UTF-8, matching the charset named in
                // Content-Type.
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            // Bodies of 2xx and 3xx come from inputStream and others from errorStream. A null
            // errorStream gives an empty body, so callers that parse error JSON fall to their
            // generic message.
            val text = (if (code in 200..399) connection.inputStream else connection.errorStream)
                ?.bufferedReader()
                ?.use { it.readText() }
                .orEmpty()
            return Response(code, text)
        } finally { connection.disconnect() }
    }

    /**
     * Form encoding turns a space into + and / into %2F, so a b/c becomes a+b%2Fc and one value
     * cannot add path segments.
     */
    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
    /**
     * SHA-256 of the text's UTF-8 bytes as 64 lowercase hex characters.
     */
    private fun sha256Hex(text: String): String = text.sha256Hex()

    /**
     * The payload in canonicalJson form, the text whose hash binds a calendar write token.
     */
    private fun canonicalCalendarPayload(payload: Map<String, Any?>): String = JSONObject(payload).canonicalJson()

    /**
     * A name-based UUID of the input, so the same input always gives the same intent id.
     */
    private fun stableCalendarIntent(input: String): String =
        UUID.nameUUIDFromBytes("osch-calendar-intent:$input".toByteArray()).toString()

    /**
     * Serializes keys in sorted order with no whitespace, so {"b":1,"a":"x"} becomes
     * {"a":"x","b":1}. Values pass through canonicalValue, so nested objects or arrays throw.
     */
    private fun JSONObject.canonicalJson(): String = keys().asSequence().toList().sorted()
        .joinToString(prefix = "{", postfix = "}", separator = ",") { key ->
            "${JSONObject.quote(key)}:${canonicalValue(this[key])}"
        }
    /**
     * JSON null becomes null and strings are quoted and escaped by JSONObject.quote. Booleans and
     * numbers use toString, so true stays true and 2.5 stays 2.5; any other type throws.
     */
    private fun canonicalValue(value: Any): String = when (value) {
        JSONObject.NULL -> "null"
        is String -> JSONObject.quote(value)
        is Boolean, is Number -> value.toString()
        else -> throw ApiException("Google Calendar 요청 데이터 형식이 올바르지 않습니다.")
    }
    /**
     * Status and body text of one request; the body is empty when no stream was available.
     */
    private data class Response(val code: Int, val body: String)
    /**
     * Status and image bytes; the bytes are empty for every non-success, including the synthetic
     * 413 and 415.
     */
    private data class ImageResponse(val code: Int, val bytes: ByteArray)
}

/*
 * Converts schedules to and from JSON. toJson serializes an OschSchedule, and toSchedule rebuilds
 * one, returning null when required fields are blank. Nullable fields are written as JSON null and
 * read back as Kotlin null.
 */
private const val SESSION_KEY_ALIAS = "osch-native-device-v1"

/**
 * With includeId true the id is written but the Google calendar and event ids are not; false does
 * the reverse.
 */
private fun OschSchedule.toJson(includeId: Boolean): String = JSONObject().apply {
    if (includeId) put("id", id)
    put("title", title)
    put("startAt", startAt)
    put("endAt", endAt ?: JSONObject.NULL)
    put("timeZone", timeZone)
    put("allDay", allDay)
    put("recurrence", recurrence)
    put("recurrenceUntil", recurrenceUntil ?: JSONObject.NULL)
    // JSONObject.put with a null value removes the key, so JSON null is written explicitly to keep
    // the key present.
    if (reminderMinutes == null) put("reminderMinutes", JSONObject.NULL) else put("reminderMinutes", reminderMinutes)
    if (!includeId) {
        put("googleCalendarId", googleCalendarId ?: JSONObject.NULL)
        put("googleEventId", googleEventId ?: JSONObject.NULL)
    }
    put("location", location)
    put("description", description)
}.toString()

private fun toSchedule(json: JSONObject): OschSchedule? = json.toSchedule()

@JvmName("jsonToSchedule")
internal fun JSONObject.toSchedule(): OschSchedule? {
    val id = optString("id")
    val title = optString("title")
    val startAt = optString("startAt")
    // Falls back to Asia/Seoul only when the key is absent.
    val timeZone = optString("timeZone", "Asia/Seoul")
    // Without id, title, startAt or a time zone the object is unusable, so no schedule is built.
    if (id.isBlank() || title.isBlank() || startAt.isBlank() || timeZone.isBlank()) return null
    return OschSchedule(
        id = id,
        title = title,
        startAt = startAt,
        endAt = optString("endAt").ifBlank { null }?.takeUnless { it == "null" },
        timeZone = timeZone,
        allDay = optBoolean("allDay"),
        recurrence = optString("recurrence", "none"),
        recurrenceUntil = optString("recurrenceUntil").ifBlank { null }?.takeUnless { it == "null" },
        reminderMinutes = if (isNull("reminderMinutes")) null else optInt("reminderMinutes"),
        googleCalendarId = optString("googleCalendarId").ifBlank { null }?.takeUnless { it == "null" },
        googleEventId = optString("googleEventId").ifBlank { null }?.takeUnless { it == "null" },
        location = optString("location"),
        description = optString("description"),
        createdAt = optString("createdAt"),
        updatedAt = optString("updatedAt"),
    )
}
