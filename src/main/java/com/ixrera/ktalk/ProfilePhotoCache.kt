/*
 * Stores profile photos as files in the app's private files directory, named by a SHA-256 hash of
 * the room's avatar kind and stable id. save writes through a temporary file, stamps the
 * modification time, then trims the directory oldest-first to 32 MiB and 100 photos. load returns
 * the bytes with a stale flag after 14 days, so old photos are still returned.
 */
package com.ixrera.ktalk

import android.content.Context
import java.io.File
import java.security.MessageDigest

class ProfilePhotoCache(context: Context) {
    private val directory = File(context.applicationContext.filesDir, "profile-photos")
    private val maxTotalBytes = 32L * 1024 * 1024
    private val maxPhotoBytes = 3L * 1024 * 1024
    private val staleAfterMillis = 14L * 24 * 60 * 60 * 1000

    fun load(room: ChatRoom): CachedProfilePhoto? {
        val name = imageKey(room) ?: return null
        val file = File(directory, name)
        // Empty or oversized files count as missing; the size cap matches what save accepts.
        if (!file.isFile || file.length() <= 0 || file.length() > maxPhotoBytes) return null
        val bytes = runCatching { file.readBytes() }.getOrNull() ?: return null
        // Age comes from the modification time that save resets on every write.
        val stale = System.currentTimeMillis() - file.lastModified() > staleAfterMillis
        return CachedProfilePhoto(bytes, stale)
    }

    fun save(room: ChatRoom, bytes: ByteArray) {
        if (bytes.isEmpty() || bytes.size.toLong() > maxPhotoBytes) return
        val name = imageKey(room) ?: return
        // A save on another thread may create the folder between the check and mkdirs.
        if (!directory.exists() && !directory.mkdirs() && !directory.isDirectory) return
        val target = File(directory, name)
        val temporary = File(directory, "$name.tmp")
        runCatching {
            temporary.writeBytes(bytes)
            // When rename fails, copying over the target still replaces it.
            if (!temporary.renameTo(target)) {
                temporary.copyTo(target, overwrite = true)
                temporary.delete()
            }
            target.setLastModified(System.currentTimeMillis())
            trimCache()
        }.onFailure {
            temporary.delete()
        }
    }

    fun clearAll() {
        directory.listFiles()?.forEach { it.delete() }
    }

    private fun imageKey(room: ChatRoom): String? {
        val stableId = when (room.avatarKind) {
            "peer" -> room.peerId
            "room" -> room.id
            else -> return null
        }
        // Ids outside 1–64 letters, digits, underscores or hyphens get no cache entry.
        if (!stableId.matches(Regex("[A-Za-z0-9_-]{1,64}"))) return null
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("${room.avatarKind}:$stableId".toByteArray())
        // 32 digest bytes become 64 hex characters plus .img.
        return digest.joinToString("") { "%02x".format(it) } + ".img"
    }

    // Deletes the oldest cached photos until both the size and count limits are met.
    private fun trimCache() {
        val files = directory.listFiles()
            ?.filter { it.isFile && it.extension == "img" }
            ?.sortedBy { it.lastModified() }
            ?: return
        var total = files.sumOf { it.length() }
        var count = files.size
        for (file in files) {
            // Example: 101 small files lose only the oldest one; .tmp files are never counted.
            if (total <= maxTotalBytes && count <= 100) break
            total -= file.length()
            count -= 1
            file.delete()
        }
    }
}
