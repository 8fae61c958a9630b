/*
 * Constants for the self-updater: the name of its settings store, the keys for the pending version
 * and the pinned download and its id, the Android package MIME type, and the release manifest
 * address.
 */
package com.ixrera.ktalk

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
