/*
 * The app's one activity. It creates the view model, reads the room id a message notification
 * opens (on create and on a new intent) into pendingRoomId, starts MessageMonitorService while a
 * device token is stored, asks for notification permission when reminders want it, refreshes
 * silently while in front, and shows the pairing screen or the tablet layout.
 */
package com.ixrera.ktalk

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /** Made with this activity's own application, not the one a shared default factory kept. */
    private val model: KakaoViewModel by viewModels { viewModelFactory { initializer { KakaoViewModel(application) } } }
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { model.notificationPermissionWanted = false }

    private val downloadDone = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            model.onUpdateDownloaded(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readRoomId(intent)
        if (savedInstanceState == null && model.authenticated) model.refresh()
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    delay(SILENT_REFRESH_MS)
                    model.silentRefresh()
                }
            }
        }
        ContextCompat.registerReceiver(this, downloadDone, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED)
        setContent {
            LaunchedEffect(model.authenticated) { if (model.authenticated) startMonitor() }
            LaunchedEffect(model.notificationPermissionWanted) {
                if (model.notificationPermissionWanted && Build.VERSION.SDK_INT >= 33) {
                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
            AppScreen(model)
        }
    }

    override fun onDestroy() {
        unregisterReceiver(downloadDone)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readRoomId(intent)
        if (model.pendingRoomId != null && model.authenticated) model.refresh()
    }

    private fun readRoomId(intent: Intent?) {
        intent?.getStringExtra(EXTRA_ROOM_ID)?.takeIf { it.isNotBlank() }?.let { model.pendingRoomId = it }
    }

    private fun startMonitor() {
        runCatching { startForegroundService(Intent(this, MessageMonitorService::class.java)) }
    }

    companion object {
        const val EXTRA_ROOM_ID = "com.ixrera.ktalk.EXTRA_ROOM_ID"
        private const val SILENT_REFRESH_MS = 15_000L
    }
}
