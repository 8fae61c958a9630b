/*
 * Holds the one device token in private shared preferences: read, write and clear.
 */
package com.ixrera.ktalk

import android.content.Context

class DeviceCredentialStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences("device_credentials_v1", Context.MODE_PRIVATE)

    fun readToken(): String? = preferences.getString("device_token", null)?.takeIf { it.isNotBlank() }

    fun write(token: String) {
        preferences.edit().putString("device_token", token).commit()
    }

    fun clear() {
        preferences.edit().remove("device_token").commit()
    }
}
