/*
 * In-memory state of the stub servers (part of the stand-in for the OSCH site and the bridge),
 * seeded from stubs/seed.json on every reset: pairing QR codes, approval requests, device tokens,
 * scoped bridge tokens, rooms and their messages, stickers, schedules, Google calendars and events,
 * queued sends and the release. Generated media (PNG, WAV, PDF, MP4-typed bytes) come from here.
 */
package stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the stub servers' shared state in process-wide collections that reset rebuilds from
 * stubs/seed.json. reset clears every collection and restarts nextId so the first id is prefix-1.
 * It places each room's fillerCount filler messages ahead of its seeded ones and stamps them one
 * minute apart, the last a minute before now. deliver and withMedia add entity keys, which are the
 * SHA-256 of the message id. They also add attachment sizes, taken from decoded upload data or
 * from the bytes media generates.
 */
class Grant(val scope: String, val device: String, val intentId: String?, val roomId: String?, val payloadHash: String?)

class QueuedSend(val roomId: String, val message: JSONObject?, val reaction: Pair<String, JSONObject>?, var status: String = "queued")

object StubState {
    val pairings = mutableMapOf<String, Pair<String, Boolean>>()
    val approvals = mutableMapOf<String, JSONObject>()
    val devices = mutableSetOf<String>()
    val grants = mutableMapOf<String, Grant>()
    val rooms = mutableListOf<JSONObject>()
    val messages = mutableMapOf<String, MutableList<JSONObject>>()
    var stickers = JSONArray()
    val schedules = linkedMapOf<String, JSONObject>()
    var calendars = JSONArray()
    val events = mutableListOf<JSONObject>()
    val sends = mutableMapOf<String, QueuedSend>()
    val usedIntents = mutableSetOf<String>()
    val flags = mutableMapOf<String, Boolean>()
    var release = JSONObject()
    var apk = ByteArray(0)
    var bridgeOrigin = StubServers.BRIDGE_ORIGIN
    private var sequence = 0

    fun flag(name: String) = flags[name] == true

    fun nextId(prefix: String) = "$prefix-${++sequence}"

    fun reset() {
        val seed = JSONObject(File("stubs/seed.json").readText())
        listOf(pairings, approvals, grants, messages, schedules, sends, flags).forEach { it.clear() }
        devices.clear(); rooms.clear(); events.clear(); usedIntents.clear()
        sequence = 0
        bridgeOrigin = StubServers.BRIDGE_ORIGIN
        val now = System.currentTimeMillis()
        val seeded = seed.getJSONArray("messages").objects()
        for (room in seed.getJSONArray("rooms").objects()) {
            val list = mutableListOf<JSONObject>()
            repeat(room.optInt("fillerCount")) { index ->
                list.add(JSONObject().put("id", "m${room.getString("id")}-old-${index + 1}").put("text", "이전 메시지 ${index + 1}")
                    .put("direction", "inbound").put("senderName", "이서연").put("senderId", "502").put("kind", "text"))
            }
            seeded.filter { it.getString("roomId") == room.getString("id") }.forEach { list.add(JSONObject(it.toString())) }
            list.forEachIndexed { index, message ->
                message.put("createdAt", Instant.ofEpochMilli(now - (list.size - index) * 60_000L).toString())
                withMedia(message)
            }
            messages[room.getString("id")] = list
            room.put("unreadCount", if (room.getBoolean("sendAllowed")) 1 else 0)
            rooms.add(room)
        }
        stickers = seed.getJSONArray("stickers")
        seed.getJSONArray("schedules").objects().forEach { schedules[it.getString("id")] = it.put("createdAt", now.toString()).put("updatedAt", now.toString()) }
        calendars = seed.getJSONArray("calendars")
        events.addAll(seed.getJSONArray("events").objects())
        release = seed.getJSONObject("release")
        apk = ByteArray(release.getInt("apkBytes")) { (it * 31 % 251).toByte() }
    }

    /** Gives attachment messages an entity key and their attachments real sizes. */
    fun withMedia(message: JSONObject) {
        val attachments = message.optJSONArray("attachments") ?: return
        message.put("entityKey", sha256(message.getString("id").toByteArray()))
        val mime = message.getJSONObject("attachment").getString("mime")
        var total = 0L
        val uploaded = message.optString("data").takeIf { it.isNotEmpty() }?.let { java.util.Base64.getDecoder().decode(it).size }
        attachments.objects().forEach { item ->
            item.put("bytes", uploaded ?: media(mime, message.getString("id") + item.getInt("index")).size); total += item.getLong("bytes")
        }
        message.getJSONObject("attachment").put("bytes", total)
    }

    fun room(id: String) = rooms.firstOrNull { it.getString("id") == id }

    fun roomJson(room: JSONObject): JSONObject {
        val last = messages[room.getString("id")].orEmpty().lastOrNull()
        return JSONObject(room.toString()).put("preview", last?.let(::previewText).orEmpty())
            .put("previewAt", last?.optString("createdAt").orEmpty()).put("previewDirection", last?.optString("direction").orEmpty())
    }

    private fun previewText(message: JSONObject): String = when (message.optString("kind")) {
        "photo" -> "사진"; "audio" -> "음성메시지"; "video" -> "동영상"; "file" -> "파일"; "emoticon", "sticker" -> "이모티콘"
        else -> message.optString("text")
    }

    /** Appends a message to a room, stamped now; inbound ones raise the unread count. */
    fun deliver(roomId: String, message: JSONObject): JSONObject {
        message.put("createdAt", Instant.now().toString())
        withMedia(message)
        messages.getOrPut(roomId) { mutableListOf() }.add(message)
        if (message.optString("direction") == "inbound") room(roomId)?.let { it.put("unreadCount", it.optInt("unreadCount") + 1) }
        return message
    }

    fun newToken(): String = UUID.randomUUID().toString().replace("-", "")

    fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Bytes of a generated file of the type: a solid PNG, a short WAV, a PDF or MP4-typed bytes. */
    fun media(mime: String, key: String): ByteArray = when {
        mime.startsWith("image/") -> png(key)
        mime.startsWith("audio/") -> wav()
        mime == "application/pdf" -> "%PDF-1.4\n% stub report $key\n%%EOF\n".toByteArray()
        else -> ByteArray(2048) { (it % 256).toByte() }
    }

    fun png(key: String): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color(key.hashCode() or 0x404040)
        graphics.fillRect(0, 0, 64, 64)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun wav(): ByteArray {
        val samples = 1600
        val out = ByteArrayOutputStream()
        fun int(value: Int, bytes: Int) = repeat(bytes) { out.write((value shr (8 * it)) and 0xff) }
        out.write("RIFF".toByteArray()); int(36 + samples, 4); out.write("WAVEfmt ".toByteArray())
        int(16, 4); int(1, 2); int(1, 2); int(8000, 4); int(8000, 4); int(1, 2); int(8, 2)
        out.write("data".toByteArray()); int(samples, 4)
        repeat(samples) { out.write(if (it % 20 < 10) 200 else 56) }
        return out.toByteArray()
    }
}
