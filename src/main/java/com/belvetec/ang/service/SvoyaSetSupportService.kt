/*
 * Legacy support service: whether it is created or started, it removes notification 719 and
 * stops; a start hands the support listening over to SvoyaSetSupportEvents, and START_NOT_STICKY
 * keeps the system from recreating it.
 */
package com.belvetec.ang.service

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

class SvoyaSetSupportService : Service() {
    // Leaves the foreground state, clears its notification and stops itself at once.
    override fun onCreate() {
        super.onCreate()
        stopForeground(STOP_FOREGROUND_REMOVE)
        getSystemService(NotificationManager::class.java).cancel(719)
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        SvoyaSetSupportEvents.start(this)
        stopSelf()
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
