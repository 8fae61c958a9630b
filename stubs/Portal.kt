/*
 * Stands in for the OSCH main site and the update host on port 443: pairing QR claims (single
 * use), approval requests (pending until approved or denied through /stub, then claimed once),
 * device unpairing, scoped bridge tokens, schedule CRUD with validation, the release manifest and
 * APK, and the stub-only /stub control endpoints.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

object Portal {
    private const val ORIGIN = "https://portal.example"
    private val scopes = setOf("read", "send", "calendar_read", "calendar_write")
    private val recurrences = setOf("none", "daily", "weekly", "monthly", "yearly")

    fun handle(exchange: HttpExchange) {
        val call = Call(exchange)
        val (status, json) = synchronized(StubState) { route(call) } ?: return
        if (System.getenv("STUB_DEBUG") != null) println("PORTAL ${call.method} ${call.path} -> $status ${call.bearer} ${StubState.devices}")
        reply(exchange, status, json)
    }

    private fun route(call: Call): Pair<Int, JSONObject>? {
        val api = "/api/osch/v1/kakao/"
        return when {
            call.path.startsWith("/stub/") -> control(call)
            call.path == "/downloads/chat-tablet.json" -> 200 to JSONObject(StubState.release.toString()).put("sha256", StubState.sha256(StubState.apk))
                .put("sizeBytes", StubState.apk.size).put("apkUrl", "https://updates.example/downloads/chat-tablet-${StubState.release.getInt("versionCode")}.apk")
            call.path.startsWith("/downloads/") && call.path.endsWith(".apk") -> {
                replyBytes(call.exchange, 200, "application/vnd.android.package-archive", StubState.apk); null
            }
            call.path == "${api}device-pair-claim" -> pairClaim(call)
            call.path == "${api}device-request" && call.method == "POST" -> approvalRequest(call)
            call.path.startsWith("${api}device-request/") -> approvalStep(call, call.segments("${api}device-request/"))
            call.path == "${api}device-unpair" -> unpair(call)
            call.path == "${api}device-token" -> bridgeToken(call)
            call.path.startsWith("${api}schedules") -> schedules(call, call.segments("${api}schedules"))
            else -> 404 to error("not_found")
        }
    }

    private fun control(call: Call): Pair<Int, JSONObject> {
        val body = call.body
        when (call.path) {
            "/stub/reset" -> StubState.reset()
            "/stub/pairing" -> {
                val id = StubState.nextId("pair"); val code = (100000..999999).random().toString()
                StubState.pairings[id] = code to false
                val payload = JSONObject().put("v", 1).put("origin", ORIGIN).put("pairingId", id).put("code", code)
                return 200 to ok().put("payload", payload.toString())
            }
            "/stub/approval" -> {
                val request = StubState.approvals[body.getString("requestId")] ?: return 404 to error("not_found")
                request.put("status", body.getString("status"))
            }
            "/stub/incoming" -> StubState.deliver(body.getString("roomId"), JSONObject().put("id", StubState.nextId("in"))
                .put("text", body.getString("text")).put("direction", "inbound").put("senderName", "김민수").put("senderId", "501").put("kind", "text"))
            "/stub/flags" -> body.keys().forEach { if (it == "bridgeOrigin") StubState.bridgeOrigin = body.getString(it) else StubState.flags[it] = body.getBoolean(it) }
            "/stub/state" -> return 200 to ok().put("devices", StubState.devices.size)
                .put("schedules", JSONArray(StubState.schedules.values)).put("events", JSONArray(StubState.events))
                .put("messages", JSONObject(StubState.messages.mapValues { JSONArray(it.value) }))
                .put("approvals", JSONArray(StubState.approvals.keys)).put("sends", JSONArray(StubState.sends.keys))
        }
        return 200 to ok()
    }

    private fun device(call: Call): String? = call.bearer?.takeIf { it in StubState.devices }

    private fun issueDevice(): JSONObject = ok().put("deviceToken", StubState.newToken().also { StubState.devices.add(it) })

    private fun pairClaim(call: Call): Pair<Int, JSONObject> {
        val body = call.body
        if (body.optInt("v") != 1 || body.optString("origin") != ORIGIN) return 400 to error("invalid_request")
        val pairing = StubState.pairings[body.optString("pairingId")]
        if (pairing == null || pairing.second || pairing.first != body.optString("code")) return 410 to error("pairing_expired_or_used")
        if (body.optString("deviceName").isBlank()) return 400 to error("invalid_device_name")
        StubState.pairings[body.getString("pairingId")] = pairing.first to true
        return 200 to issueDevice()
    }

    private fun approvalRequest(call: Call): Pair<Int, JSONObject> {
        val body = call.body
        if (body.optString("verifier").length < 43 || body.optString("deviceName").isBlank()) return 400 to error("invalid_request")
        if (StubState.approvals.values.count { it.getString("status") == "pending" } >= 5) return 429 to error("too_many_pending_requests")
        val id = StubState.nextId("req")
        val request = JSONObject().put("code", (100000..999999).random().toString()).put("verifier", body.getString("verifier"))
            .put("status", "pending").put("expiresAt", System.currentTimeMillis() + 600_000L)
        StubState.approvals[id] = request
        return 200 to ok().put("requestId", id).put("code", request.getString("code")).put("expiresAt", request.getLong("expiresAt"))
    }

    private fun approvalStep(call: Call, parts: List<String>): Pair<Int, JSONObject> {
        val request = StubState.approvals[parts.firstOrNull()] ?: return 404 to error("not_found")
        if (request.getLong("expiresAt") < System.currentTimeMillis() && request.getString("status") == "pending") request.put("status", "expired")
        if (parts.size == 1) return 200 to ok().put("status", request.getString("status"))
        if (call.body.optString("verifier") != request.getString("verifier")) return 403 to error("verifier_mismatch")
        return when (request.getString("status")) {
            "pending" -> 409 to error("request_pending")
            "denied" -> 403 to error("request_denied")
            "expired" -> 410 to error("request_expired")
            "claimed" -> 409 to error("request_used")
            else -> { request.put("status", "claimed"); 200 to issueDevice() }
        }
    }

    private fun unpair(call: Call): Pair<Int, JSONObject> {
        val token = device(call) ?: return 401 to error("unauthorized")
        if (StubState.flag("failUnpair")) return 503 to error("unavailable")
        StubState.devices.remove(token)
        StubState.grants.values.removeIf { it.device == token }
        return 200 to ok()
    }

    private fun bridgeToken(call: Call): Pair<Int, JSONObject> {
        val token = device(call) ?: return 401 to error("unauthorized")
        val body = call.body
        val scope = body.optString("scope")
        if (scope !in scopes) return 400 to error("invalid_scope")
        if (scope == "send" && (body.optString("intentId").isBlank() || body.optString("roomId").isBlank())) return 400 to error("invalid_binding")
        if (scope == "calendar_write" && (body.optString("intentId").isBlank() || body.optString("payloadHash").isBlank())) return 400 to error("invalid_binding")
        val bearer = StubState.newToken()
        StubState.grants[bearer] = Grant(scope, token, body.optString("intentId").ifBlank { null },
            body.optString("roomId").ifBlank { null }, body.optString("payloadHash").ifBlank { null })
        return 200 to ok().put("token", bearer).put("bridgeOrigin", StubState.bridgeOrigin)
    }

    private fun schedules(call: Call, parts: List<String>): Pair<Int, JSONObject> {
        device(call) ?: return 401 to error("unauthorized")
        val id = parts.firstOrNull()
        val existing = id?.let { StubState.schedules[it] }
        return when {
            id == null && call.method == "GET" -> {
                val from = call.query["from"].orEmpty(); val to = call.query["to"].orEmpty()
                val items = StubState.schedules.values.filter { schedule ->
                    val start = schedule.getString("startAt").take(10)
                    start <= to && (schedule.optString("recurrence") != "none" || start >= from || schedule.optString("endAt").take(10) >= from)
                }.take(call.query["limit"]?.toIntOrNull() ?: 500)
                200 to ok().put("items", JSONArray(items))
            }
            id == null && call.method == "POST" -> {
                val body = call.body
                val prior = StubState.schedules[body.optString("id")]
                if (prior != null) {
                    val same = fields.all { prior.opt(it)?.toString() == body.opt(it)?.toString() }
                    return if (same) 200 to ok().put("item", prior) else 409 to error("schedule_id_conflict")
                }
                val item = validated(JSONObject().put("id", body.optString("id").ifBlank { StubState.nextId("s") }), body)
                    ?: return 400 to error("invalid_schedule")
                val now = System.currentTimeMillis().toString()
                StubState.schedules[item.getString("id")] = item.put("createdAt", now).put("updatedAt", now)
                200 to ok().put("item", item)
            }
            existing == null -> 404 to error("not_found")
            call.method == "GET" -> 200 to ok().put("item", existing)
            call.method == "DELETE" -> { StubState.schedules.remove(id); 200 to ok() }
            call.method == "PATCH" -> {
                val item = validated(JSONObject(existing.toString()), call.body) ?: return 400 to error("invalid_schedule")
                StubState.schedules[id] = item.put("updatedAt", System.currentTimeMillis().toString())
                200 to ok().put("item", item)
            }
            else -> 405 to error("method_not_allowed")
        }
    }

    private val fields = listOf("title", "startAt", "endAt", "timeZone", "allDay", "recurrence", "recurrenceUntil", "reminderMinutes", "location", "description")

    /** Copies the body's fields over target; null when the result is not a valid schedule. */
    private fun validated(target: JSONObject, body: JSONObject): JSONObject? {
        (fields + listOf("googleCalendarId", "googleEventId")).filter { body.has(it) }.forEach { target.put(it, body.get(it)) }
        val start = runCatching { Instant.parse(target.optString("startAt")) }.getOrNull() ?: return null
        val end = if (target.isNull("endAt")) null else runCatching { Instant.parse(target.optString("endAt")) }.getOrNull() ?: return null
        val zoneOk = runCatching { ZoneId.of(target.optString("timeZone")) }.isSuccess
        val valid = target.optString("title").isNotBlank() && target.optString("title").length <= 200 && zoneOk &&
            (end == null || end.isAfter(start)) && target.optString("recurrence", "none") in recurrences
        return target.takeIf { valid }
    }
}
