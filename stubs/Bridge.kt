/*
 * Stands in for the chat bridge on port 8443. Every call needs a bridge token of the right scope
 * from the portal; send tokens are bound to an intent and a room, calendar_write tokens to an
 * intent and the payload's hash. It serves rooms, message pages with cursors, search, stickers
 * and readiness, generated images and attachments, queues sends, media and reactions (delivered to
 * the room when their status is polled), and reads and writes Google calendar events, listing a
 * recurring one with its later occurrences.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object Bridge {
    private const val API = "/osch-kakao/api/v1/"

    fun handle(exchange: HttpExchange) {
        val call = Call(exchange)
        val (status, json) = synchronized(StubState) { route(call) } ?: return
        reply(exchange, status, json)
    }

    private fun grant(call: Call, vararg scopes: String): Grant? =
        call.bearer?.let { StubState.grants[it] }?.takeIf { it.scope in scopes && it.device in StubState.devices }

    private fun route(call: Call): Pair<Int, JSONObject>? {
        if (StubState.flag("bridgeDown")) return 503 to error("bridge_unavailable")
        val path = call.path.removePrefix(API)
        val parts = call.segments(API)
        val write = path in setOf("send", "send-media", "send-approve", "reactions")
        val scope = when {
            path.startsWith("calendar/write") -> "calendar_write"
            path.startsWith("calendar/") -> "calendar_read"
            write -> "send"
            else -> "read"
        }
        val grant = grant(call, scope) ?: return 401 to error("unauthorized")
        return when {
            path == "rooms" -> 200 to ok().put("items", JSONArray(StubState.rooms.map(StubState::roomJson)))
            parts.size == 3 && parts[0] == "rooms" && parts[2] == "messages" -> messages(call, parts[1])
            path == "search" -> search(call)
            path == "stickers" -> 200 to ok().put("items", StubState.stickers)
            path == "sticker-readiness" -> {
                val ready = !StubState.flag("stickersNotReady") && StubState.room(call.query["room"].orEmpty())?.optBoolean("sendAllowed") == true
                200 to ok().put("ready", ready).put("identity_verified", true).put("runtime_context_available", ready)
                    .put("error", if (ready) "" else "발신 기기가 준비되지 않았습니다.").put("kakaoVersion", "25.9.0").put("kakaoVersionSupported", true)
            }
            parts.firstOrNull() in setOf("avatars", "attachments", "emoticons") -> { image(call, parts); null }
            write -> send(call, path, grant)
            parts.size == 2 && parts[0] == "sends" -> status(parts[1])
            path == "calendar/calendars" -> 200 to ok().put("items", StubState.calendars)
            path == "calendar/events" -> {
                val from = call.query["from"].orEmpty(); val to = call.query["to"].orEmpty()
                val calendars = StubState.calendars.objects().associateBy { it.getString("id") }
                200 to ok().put("items", JSONArray(StubState.events.flatMap { occurrences(it, to) }.filter { it.getString("start").take(10) in from..<to }.map { event ->
                    val calendar = calendars.getValue(event.getString("calendarId"))
                    JSONObject(event.toString()).put("calendarName", calendar.getString("name")).put("calendarWritable", calendar.getBoolean("writable"))
                }))
            }
            path == "calendar/write" -> calendarWrite(call, grant)
            else -> 404 to error("not_found")
        }
    }

    /** Newest 100 without a cursor, the ones after `after`, or the 100 before `before`. */
    private fun messages(call: Call, roomId: String): Pair<Int, JSONObject> {
        val all = StubState.messages[roomId] ?: return 404 to error("room_not_found")
        val limit = (call.query["limit"]?.toIntOrNull() ?: 100).coerceIn(1, 100)
        val after = call.query["after"]; val before = call.query["before"]
        val page = when {
            after != null -> all.drop(all.indexOfFirst { it.getString("id") == after } + 1).take(limit)
            before != null -> all.take(all.indexOfFirst { it.getString("id") == before }.coerceAtLeast(0)).takeLast(limit)
            else -> all.takeLast(limit)
        }
        val firstIndex = page.firstOrNull()?.let { all.indexOf(it) } ?: 0
        val hasMore = after == null && firstIndex > 0
        return 200 to ok().put("items", JSONArray(page))
            .put("latestCursor", (page.lastOrNull() ?: all.lastOrNull())?.getString("id") ?: JSONObject.NULL)
            .put("nextCursor", if (hasMore) page.first().getString("id") else JSONObject.NULL).put("hasMore", hasMore)
    }

    private fun search(call: Call): Pair<Int, JSONObject> {
        val query = call.query["q"].orEmpty().trim()
        if (query.isEmpty()) return 400 to error("invalid_query")
        val limit = (call.query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 50)
        val offset = call.query["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val hits = StubState.rooms.filter { call.query["room"] == null || it.getString("id") == call.query["room"] }.flatMap { room ->
            StubState.messages[room.getString("id")].orEmpty().filter { it.optString("text").contains(query, ignoreCase = true) }.map { room to it }
        }.sortedByDescending { it.second.getString("createdAt") }
        val items = hits.drop(offset).take(limit).map { (room, message) ->
            JSONObject().put("roomId", room.getString("id")).put("roomName", room.getString("name")).put("messageId", message.getString("id"))
                .put("senderName", message.optString("senderName")).put("snippet", message.optString("text")).put("createdAt", message.getString("createdAt"))
        }
        return 200 to ok().put("items", JSONArray(items)).put("hasMore", offset + limit < hits.size)
    }

    private fun image(call: Call, parts: List<String>) {
        val exchange = call.exchange
        when (parts[0]) {
            "avatars" -> replyBytes(exchange, 200, "image/png", StubState.png(parts.joinToString(":")))
            "emoticons" -> replyBytes(exchange, 200, "image/png", StubState.png(parts.last()))
            else -> {
                val message = StubState.messages.values.flatten().firstOrNull { it.optString("entityKey") == parts.getOrNull(1) }
                val index = parts.getOrNull(2)?.toIntOrNull()
                if (message == null || message.getJSONArray("attachments").objects().none { it.getInt("index") == index }) {
                    replyBytes(exchange, 404, "application/json", error("not_found").toString().toByteArray()); return
                }
                val mime = message.getJSONObject("attachment").getString("mime")
                val bytes = message.optString("data").takeIf { it.isNotEmpty() }?.let { Base64.getDecoder().decode(it) }
                    ?: StubState.media(mime, message.getString("id") + index)
                if (StubState.flag("shortAttachments")) {
                    exchange.responseHeaders.set("Content-Type", mime)
                    exchange.sendResponseHeaders(200, bytes.size + 64L)
                    exchange.responseBody.write(bytes)
                    return
                }
                replyBytes(exchange, 200, mime, bytes)
            }
        }
    }

    private fun send(call: Call, path: String, grant: Grant): Pair<Int, JSONObject> {
        val body = call.body
        val roomId = body.optString("roomId")
        val intentId = body.optString("intentId")
        if (grant.intentId != intentId || grant.roomId != roomId) return 403 to error("token_binding_mismatch")
        val room = StubState.room(roomId) ?: return 404 to error("room_not_found")
        if (path == "send-approve") return 200 to ok()
        if (!room.getBoolean("sendAllowed")) return 403 to error(if (path == "reactions") "reaction_scope_blocked" else "send_scope_blocked")
        if (!StubState.usedIntents.add(intentId)) return 409 to error("send_intent_conflict")
        val receipt = StubState.nextId("rcpt")
        val message = JSONObject().put("id", StubState.nextId("out")).put("direction", "outbound").put("senderName", "나").put("senderId", "900")
        when (path) {
            "reactions" -> {
                val target = StubState.messages[roomId].orEmpty().firstOrNull { it.getString("id") == body.optString("messageId") }
                    ?: return 404 to error("reaction_target_invalid")
                val label = REACTIONS[body.optString("reactionCode")] ?: return 400 to error("reaction_target_invalid")
                StubState.sends[receipt] = QueuedSend(roomId, null, label to target)
                return 200 to ok().put("receiptId", receipt).put("status", "queued").put("held", false)
            }
            "send-media" -> {
                val data = runCatching { Base64.getDecoder().decode(body.optString("data")) }.getOrNull()
                if (data == null || data.isEmpty() || body.optString("name").isBlank()) return 400 to error("invalid_media")
                val photo = body.optString("kind") == "photo"
                message.put("text", "").put("kind", if (photo) "photo" else "file").put("data", body.getString("data"))
                    .put("attachments", JSONArray().put(JSONObject().put("index", 0)))
                    .put("attachment", JSONObject().put("name", body.getString("name")).put("mime", if (photo) "image/png" else "application/octet-stream").put("count", 1))
            }
            else -> if (body.has("stickerId")) {
                val sticker = StubState.stickers.objects().firstOrNull { it.getString("id") == body.getString("stickerId") }
                    ?: return 400 to error("sticker_unavailable")
                message.put("text", "").put("kind", "sticker").put("emoticon", JSONObject().put("sha256", sticker.optString("previewSha")).put("path", sticker.optString("path")))
            } else {
                val text = body.optString("text")
                if (text.isBlank() || text.length > 5000) return 400 to error("invalid_text")
                message.put("text", text).put("kind", "text")
                body.optJSONObject("replyTo")?.let { target ->
                    StubState.messages[roomId].orEmpty().firstOrNull { it.getString("id") == target.optString("messageId") }?.let {
                        message.put("reply", JSONObject().put("id", it.getString("id")).put("senderName", it.optString("senderName")).put("text", it.optString("text")))
                    }
                }
            }
        }
        StubState.sends[receipt] = QueuedSend(roomId, message, null)
        return 200 to ok().put("receiptId", receipt).put("status", "queued")
    }

    /** The first poll of a queued send delivers it. */
    private fun status(receipt: String): Pair<Int, JSONObject> {
        val send = StubState.sends[receipt] ?: return 404 to error("not_found")
        if (send.status == "queued") {
            send.message?.let { StubState.deliver(send.roomId, it) }
            send.reaction?.let { (label, target) ->
                val reactions = target.optJSONArray("reactions") ?: JSONArray().also { target.put("reactions", it) }
                val existing = reactions.objects().firstOrNull { it.getString("label") == label }
                if (existing != null) existing.put("count", existing.getInt("count") + 1).put("isMine", true)
                else reactions.put(JSONObject().put("label", label).put("count", 1).put("isMine", true))
            }
            send.status = "sent"
        }
        return 200 to ok().put("status", send.status).put("messageId", send.message?.optString("id").orEmpty())
    }

    private fun calendarWrite(call: Call, grant: Grant): Pair<Int, JSONObject> {
        val body = call.body
        val payload = JSONObject(body.toString()).apply { remove("intentId"); remove("payloadHash") }
        val hash = StubState.sha256(canonical(payload).toByteArray())
        if (hash != body.optString("payloadHash") || grant.payloadHash != hash || grant.intentId != body.optString("intentId")) {
            return 403 to error("payload_hash_mismatch")
        }
        val calendar = StubState.calendars.objects().firstOrNull { it.getString("id") == body.optString("calendarId") }
            ?: return 404 to error("calendar_not_found")
        if (!calendar.getBoolean("writable")) return 403 to error("calendar_read_only")
        val existing = StubState.events.firstOrNull { it.getString("id") == body.optString("eventId") && it.getString("calendarId") == calendar.getString("id") }
        when (body.optString("operation")) {
            "delete" -> { if (existing == null) return 404 to error("calendar_not_found"); StubState.events.remove(existing); return 200 to ok() }
            "update" -> if (existing == null) return 404 to error("calendar_not_found")
            "create" -> Unit
            else -> return 400 to error("invalid_operation")
        }
        val event = existing ?: JSONObject().put("id", StubState.nextId("gev")).put("calendarId", calendar.getString("id")).also { StubState.events.add(it) }
        listOf("title", "description", "location", "start", "end", "allDay", "timeZone").forEach { event.put(it, body.opt(it)) }
        event.put("recurrence", recurrenceRules(body.optString("recurrence"), body.optString("recurrenceUntil")))
        return 200 to ok().put("event", JSONObject().put("id", event.getString("id")).put("calendarId", event.getString("calendarId")))
    }

    /**
     * A recurring event as the series itself on its first date, then each later occurrence before
     * `to` as its own item with the series' id in recurringEventId and its start in originalStart
     * (RRULE FREQ DAILY/WEEKLY/MONTHLY/YEARLY with INTERVAL, COUNT and UNTIL; a day that a month
     * lacks is skipped, not counted).
     */
    private fun occurrences(event: JSONObject, to: String): List<JSONObject> {
        val rule = event.optJSONArray("recurrence")?.optString(0).orEmpty().removePrefix("RRULE:")
        // Only FREQ, INTERVAL, COUNT and UNTIL are read here. Other parts, such as BYDAY or
        // BYMONTHDAY, are ignored, so a rule using them expands by FREQ alone, unlike iCalendar
        // recurrence, which honours them.
        val parts = rule.split(';').associate { it.substringBefore('=') to it.substringAfter('=') }
        val units = mapOf("DAILY" to ChronoUnit.DAYS, "WEEKLY" to ChronoUnit.WEEKS, "MONTHLY" to ChronoUnit.MONTHS, "YEARLY" to ChronoUnit.YEARS)
        val unit = units[parts["FREQ"]] ?: return listOf(event)
        val interval = parts["INTERVAL"]?.toLongOrNull() ?: 1L
        val count = parts["COUNT"]?.toIntOrNull() ?: Int.MAX_VALUE
        // UNTIL is cut to its date, so every occurrence on that date is kept whatever its time.
        // iCalendar instead compares an UNTIL that has a time against each start instant.
        val until = parts["UNTIL"]?.take(8)
        val allDay = event.optBoolean("allDay")
        val zone = ZoneId.of(event.optString("timeZone", "Asia/Seoul"))
        fun local(text: String) = if (allDay) LocalDate.parse(text).atStartOfDay() else Instant.parse(text).atZone(zone).toLocalDateTime()
        fun text(time: LocalDateTime) = if (allDay) time.toLocalDate().toString() else time.atZone(zone).toInstant().toString()
        val start = local(event.getString("start"))
        val length = Duration.between(start, local(event.getString("end")))
        val items = mutableListOf(event)
        var step = 0L
        while (items.size < count) {
            val next = start.plus(++step * interval, unit)
            val at = text(next)
            if (at.take(10) >= to || until != null && next.toLocalDate().toString().replace("-", "") > until) break
            if (unit >= ChronoUnit.MONTHS && next.dayOfMonth != start.dayOfMonth) continue
            items.add(JSONObject(event.toString()).put("id", "${event.getString("id")}_${at.filter(Char::isLetterOrDigit)}")
                .put("recurringEventId", event.getString("id")).put("originalStart", at).put("start", at)
                .put("end", text(next.plus(length))).put("recurrence", JSONArray()))
        }
        return items
    }

    private fun recurrenceRules(recurrence: String, until: String): JSONArray =
        if (recurrence.isBlank() || recurrence == "none") JSONArray()
        else JSONArray().put("RRULE:FREQ=${recurrence.uppercase()}" + if (until.isNotBlank()) ";UNTIL=${until.replace("-", "")}" else "")

    /** Sorted keys, no whitespace, strings quoted: the text whose SHA-256 a write token binds. */
    fun canonical(json: JSONObject): String = json.keys().asSequence().sorted().joinToString(",", "{", "}") { key ->
        val value = json.get(key)
        JSONObject.quote(key) + ":" + when (value) {
            JSONObject.NULL -> "null"
            is String -> JSONObject.quote(value)
            else -> value.toString()
        }
    }

    private val REACTIONS = mapOf("1200509_001" to "웃음", "1200509_002" to "놀라움", "1200509_003" to "슬픔", "1200509_021" to "엄지척",
        "1200509_023" to "알겠어요", "1200509_024" to "박수", "1200509_025" to "기도", "1200509_029" to "사랑", "1200509_037" to "체크")
}
