package com.belvetec.ang

import android.app.Application
import androidx.work.Configuration
import com.belvetec.ang.handler.SvoyaSetDiagnostics
import com.belvetec.ang.service.SvoyaSetNotifications
import com.tencent.mmkv.MMKV

class AngApplication : Application(), Configuration.Provider {
    companion object {
        lateinit var application: AngApplication
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        application = this
        MMKV.initialize(this)
        SvoyaSetDiagnostics.initialize(this)
        SvoyaSetNotifications.scheduleRelease(this)
    }
}
