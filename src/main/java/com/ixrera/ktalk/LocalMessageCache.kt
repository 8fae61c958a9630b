/*
 * Keeps the last room list, each room's newest messages (at most 300) and schedule lists as JSON
 * files in private storage, so screens can show them before the server answers or while it is
 * unreachable. Room and schedule keys are hashed into file names. Reads of missing or damaged
 * files give an empty list (rooms, messages) or null (schedules). Schedules are stored in the
 * server's field names and read back through BridgeClient's JSONObject.toSchedule.
 */
package com.ixrera.ktalk

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Rooms, messages and schedules share one root folder in app-private storage, so clearAll wipes
 * every cache at once, while clearScheduleCaches removes only the schedules subfolder and leaves
 * room lists and messages in place.
 */
class LocalMessageCache(context: Context) {
    private val root = File(context.applicationContext.filesDir, "message-cache")
    private val scheduleDir = File(root, "schedules")

    /**
     * A missing or unreadable rooms.json makes readArray return null, which orEmpty turns into an
     * empty list rather than an error.
     */
    fun readRooms(): List<ChatRoom> = readArray(File(root, "rooms.json"))?.objects()?.map { it.toRoom() }.orEmpty()

    fun saveRooms(rooms: List<ChatRoom>) = write(File(root, "rooms.json"), JSONArray(rooms.map { it.toJson() }))

    fun readMessages(roomId: String): List<ChatMessage> =
        readArray(messageFile(roomId))?.objects()?.map { it.toMessage() }.orEmpty()

    /**
     * takeLast keeps the final entries of the list as given, so with 450 messages the first 150
     * are dropped and 300 are written.
     */
    fun saveMessages(roomId: String, messages: List<ChatMessage>) =
        write(messageFile(roomId), JSONArray(messages.takeLast(MAX_MESSAGES).map { it.toJson() }))

    /**
     * Unlike rooms and messages, a missing or broken file yields null here, so callers can tell
     * "never cached" from an empty list; elements for which toSchedule gives null are skipped.
     */
    fun readSchedules(key: String): List<OschSchedule>? =
        readArray(File(scheduleDir, key.sha256Hex() + ".json"))?.objects()?.mapNotNull { it.toSchedule() }

    fun saveSchedules(key: String, schedules: List<OschSchedule>) =
        write(File(scheduleDir, key.sha256Hex() + ".json"), JSONArray(schedules.map { it.toJson() }))

    fun clearScheduleCaches() {
        scheduleDir.deleteRecursively()
    }

    fun clearAll() {
        root.deleteRecursively()
    }

    /**
     * Hashing the room ID gives a fixed-length hex name, so any characters in an ID still make a
     * valid single file name under the rooms folder.
     */
    private fun messageFile(roomId: String) = File(root, "rooms/${roomId.sha256Hex()}.json")

    /**
     * Any failure, such as a missing file, a read error or malformed JSON, is swallowed and
     * reported as null.
     */
    private fun readArray(file: File): JSONArray? = runCatching { JSONArray(file.readText()) }.getOrNull()

    /**
     * The lock is on this cache instance, so two threads never write to the same .tmp path at
     * once.
     */
    @Synchronized
    private fun write(file: File, array: JSONArray) {
        file.parentFile?.mkdirs()
        // Writing to a temporary file first means the target only changes once the full text is on
        // disk. When renameTo reports failure, the text is copied over the target and the
        // temporary file is removed.
        val temporary = File(file.path + ".tmp")
        temporary.writeText(array.toString())
        if (!temporary.renameTo(file)) { temporary.copyTo(file, overwrite = true); temporary.delete() }
    }

    /**
     * Elements that are not JSON objects are dropped instead of failing the whole read.
     */
    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

    private fun JSONArray.strings(): List<String> = (0 until length()).map { optString(it) }

    private fun ChatRoom.toJson() = JSONObject().put("id", id).put("name", name).put("preview", preview)
        .put("previewAt", previewAt).put("unread", unread).put("type", type).put("avatarKind", avatarKind)
        .put("peerId", peerId).put("avatarPeerIds", JSONArray(avatarPeerIds)).put("sendAllowed", sendAllowed)
        .put("sendReason", sendReason).put("memberCount", memberCount).put("previewDirection", previewDirection)

    /**
     * Values are passed to ChatRoom by position, so this order must follow its constructor;
     * missing keys fall back to empty strings, zero or false.
     */
    private fun JSONObject.toRoom() = ChatRoom(optString("id"), optString("name"), optString("preview"),
        optString("previewAt"), optInt("unread"), optString("type"), optString("avatarKind"), optString("peerId"),
        (optJSONArray("avatarPeerIds") ?: JSONArray()).strings(), optBoolean("sendAllowed"), optString("sendReason"),
        optInt("memberCount"), optString("previewDirection"))

    private fun ChatMessage.toJson() = JSONObject().put("id", id).put("text", text).put("direction", direction)
        .put("senderName", senderName).put("kind", kind).put("createdAt", createdAt).put("senderId", senderId)
        .put("entityKey", entityKey).put("type", type).put("emoticonSha256", emoticonSha256).put("emoticonPath", emoticonPath)
        .put("attachments", JSONArray(attachments.map { JSONObject().put("index", it.index).put("bytes", it.bytes) }))
        .put("attachment", JSONObject().put("name", attachment.name).put("mime", attachment.mime)
            .put("bytes", attachment.bytes).put("count", attachment.count))
        .put("reply", reply?.let { JSONObject().put("id", it.id).put("sender", it.sender).put("text", it.text) } ?: JSONObject.NULL)
        .put("reactions", JSONArray(reactions.map { JSONObject().put("label", it.label).put("count", it.count).put("isMine", it.isMine) }))

    private fun JSONObject.toMessage(): ChatMessage {
        // Without an attachment object, an empty one is used, so the metadata fields take their
        // default values.
        val meta = optJSONObject("attachment") ?: JSONObject()
        return ChatMessage(optString("id"), optString("text"), optString("direction"), optString("senderName"),
            optString("kind"), optString("createdAt"), optString("senderId"), optString("entityKey"),
            (optJSONArray("attachments") ?: JSONArray()).objects().map { MessageAttachment(it.optInt("index"), it.optLong("bytes")) },
            MessageAttachmentMeta(meta.optString("name"), meta.optString("mime"), meta.optLong("bytes"), meta.optInt("count")),
            optString("emoticonSha256"), optJSONObject("reply")?.let { MessageReply(it.optString("id"), it.optString("sender"), it.optString("text")) },
            optInt("type"), (optJSONArray("reactions") ?: JSONArray()).objects().map { MessageReaction(it.optString("label"), it.optInt("count"), it.optBoolean("isMine")) },
            optString("emoticonPath"))
    }

    /**
     * Nullable fields are written as JSON null instead of being left out, so every key is present
     * in each stored schedule.
     */
    private fun OschSchedule.toJson() = JSONObject().put("id", id).put("title", title).put("startAt", startAt)
        .put("endAt", endAt ?: JSONObject.NULL).put("timeZone", timeZone).put("allDay", allDay).put("recurrence", recurrence)
        .put("recurrenceUntil", recurrenceUntil ?: JSONObject.NULL).put("reminderMinutes", reminderMinutes ?: JSONObject.NULL)
        .put("googleCalendarId", googleCalendarId ?: JSONObject.NULL).put("googleEventId", googleEventId ?: JSONObject.NULL)
        .put("location", location).put("description", description).put("createdAt", createdAt).put("updatedAt", updatedAt)

    private companion object {
        const val MAX_MESSAGES = 300
    }
}
