/*
 * Constants for the self-updater: the name of its settings store, the keys for the pending version
 * and the pinned download and its id, the Android package MIME type, and the release manifest
 * address; and UpdateManager, the self-updater that uses them.
 */
package com.ixrera.ktalk

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

// 자체 업데이터 설정 키와 배포 매니페스트 주소
private const val PREFS_UPDATE = "app_update"
private const val KEY_VERSION = "pending_version"
private const val KEY_PIN_URL = "pin_url"
private const val KEY_PIN_CODE = "pin_code"
private const val KEY_PIN_SIZE = "pin_size"
private const val KEY_PIN_SHA = "pin_sha"
private const val KEY_PIN_NAME = "pin_name"
private const val KEY_DOWNLOAD_ID = "download_id"
private const val APK_MIME = "application/vnd.android.package-archive"
private const val OSCH_ORIGIN = "https://updates.example"
/**
 * The manifest URL is built from the origin above, so a change to the origin moves both.
 */
private const val RELEASE_MANIFEST_URL = "$OSCH_ORIGIN/downloads/chat-tablet.json"

/**
 * Checks the release manifest and installs a newer build. A release is offered only when its
 * versionCode is above this build's, its APK address is https and its SHA-256 is 64 hex digits.
 * Accepting pins the release in PREFS_UPDATE and hands the APK to DownloadManager; when the
 * download completes, the file must have the pinned size and SHA-256 before the package installer
 * opens it, and a file that does not match is deleted.
 */
class UpdateManager(context: Context) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences(PREFS_UPDATE, Context.MODE_PRIVATE)

    fun fetchRelease(): AppRelease? {
        val connection = (URL(RELEASE_MANIFEST_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 30000; instanceFollowRedirects = false
            setRequestProperty("Cache-Control", "no-store")
        }
        try {
            if (connection.responseCode != 200) return null
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            val release = AppRelease(json.optInt("versionCode"), json.optString("versionName"), json.optString("apkUrl"),
                json.optString("sha256").lowercase(), json.optLong("sizeBytes", -1))
            val valid = release.apkUrl.startsWith("https://") && release.sha256.matches(Regex("[0-9a-f]{64}"))
            return release.takeIf { valid && it.versionCode > BuildConfig.VERSION_CODE }
        } finally { connection.disconnect() }
    }

    fun download(release: AppRelease): Long {
        val name = "osch-chat-${release.versionCode}.apk"
        apkFile(name).delete()
        val request = DownloadManager.Request(Uri.parse(release.apkUrl))
            .setMimeType(APK_MIME)
            .setTitle("OSCH 톡 ${release.versionName}")
            .setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS, name)
        val id = app.getSystemService(DownloadManager::class.java).enqueue(request)
        prefs.edit().putInt(KEY_VERSION, release.versionCode).putString(KEY_PIN_URL, release.apkUrl)
            .putInt(KEY_PIN_CODE, release.versionCode).putLong(KEY_PIN_SIZE, release.sizeBytes)
            .putString(KEY_PIN_SHA, release.sha256).putString(KEY_PIN_NAME, name).putLong(KEY_DOWNLOAD_ID, id).commit()
        return id
    }

    /** Returns null after opening the installer, or the message to show. */
    fun verifyAndInstall(downloadId: Long): String? {
        if (downloadId != prefs.getLong(KEY_DOWNLOAD_ID, -1L)) return "알 수 없는 다운로드입니다."
        val file = apkFile(prefs.getString(KEY_PIN_NAME, null) ?: return "업데이트 정보가 없습니다.")
        val size = prefs.getLong(KEY_PIN_SIZE, -1L)
        val matches = file.isFile && (size < 0 || file.length() == size) &&
            MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { HexByte(it) } == prefs.getString(KEY_PIN_SHA, "")
        if (!matches) {
            file.delete()
            prefs.edit().remove(KEY_DOWNLOAD_ID).commit()
            return "업데이트 파일이 올바르지 않아 삭제했습니다. 다시 시도해 주세요."
        }
        val uri = FileProvider.getUriForFile(app, app.packageName + ".fileprovider", file)
        app.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, APK_MIME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        return null
    }

    private fun apkFile(name: String) = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name)
}
