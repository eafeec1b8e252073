/*
 * Background worker that, while a session token exists and background mode is on, refreshes the
 * account during the release window and passes the result to the notification processor; it then
 * schedules the next release check.
 */
package com.belvetec.ang.service

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SvoyaSetApi

class SvoyaSetReleaseReminder(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {
    override fun doWork(): Result {
        if (SvoyaSetApi.token() == null || !MmkvManager.decodeSettingsBool("svoyaset_background", true)) return Result.success()
        return try {
            val now = System.currentTimeMillis()
            // Refreshes only when the day in the input data equals the current release day, so a
            // job scheduled for another day does nothing.
            if (SvoyaSetNotifications.releaseWindow(now) && inputData.getString("day") == SvoyaSetNotifications.releaseDay(now)) {
                val result = SvoyaSetApi.refresh(applicationContext)
                SvoyaSetNotifications.process(applicationContext, result, true)
            }
            Result.success()
        } catch (_: Exception) {
            // runAttemptCount starts at 0, so a failure inside the window is retried on attempts 0
            // and 1 only.
            if (SvoyaSetNotifications.releaseWindow(System.currentTimeMillis()) && runAttemptCount < 2) Result.retry()
            else Result.success()
        } finally {
            SvoyaSetNotifications.scheduleRelease(applicationContext)
        }
    }
}
