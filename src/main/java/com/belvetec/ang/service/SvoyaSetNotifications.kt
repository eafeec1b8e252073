/*
 * Posts the app's notifications. The release check runs once a day inside a window of Moscow
 * hours (app_config release_from_hour and release_to_hour, 10 to 22 by default): scheduleRelease
 * queues SvoyaSetReleaseReminder for the next window start, and process posts each unread notice
 * and a newer app release once per account.
 */
package com.belvetec.ang.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SvoyaSetPolicy
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.TimeUnit

object SvoyaSetNotifications {
    private val moscow = ZoneId.of("Europe/Moscow")

    private fun fromHour() = SvoyaSetPolicy.number("release_from_hour", 10, 0, 23)
    private fun toHour() = SvoyaSetPolicy.number("release_to_hour", 22, 1, 24)

    fun releaseWindow(now: Long): Boolean = Instant.ofEpochMilli(now).atZone(moscow).hour in fromHour() until toHour()

    fun releaseDay(now: Long): String = Instant.ofEpochMilli(now).atZone(moscow).toLocalDate().toString()

    fun scheduleRelease(context: Context) {
        runCatching {
            val now = Instant.now().atZone(moscow)
            val today = now.toLocalDate().atTime(fromHour(), 0).atZone(moscow)
            val next = if (today.isAfter(now)) today else today.plusDays(1)
            val day = next.toLocalDate().toString()
            val request = OneTimeWorkRequest.Builder(SvoyaSetReleaseReminder::class.java)
                .setInitialDelay(next.toInstant().toEpochMilli() - now.toInstant().toEpochMilli(), TimeUnit.MILLISECONDS)
                .setInputData(workDataOf("day" to day))
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork("svoyaset-release-$day", ExistingWorkPolicy.KEEP, request)
        }
    }

    /** Posts unread notices and a newer release not yet posted for this account; [notify] false only marks them seen. */
    fun process(context: Context, account: JSONObject, notify: Boolean) {
        val owner = account.optLong("id")
        if (owner <= 0L) return
        val key = "svoyaset_notified_$owner"
        val seen = MmkvManager.decodeSettingsString(key).orEmpty().split(',').filter { it.isNotBlank() }.toMutableSet()
        val notices = account.optJSONArray("notices")
        for (index in 0 until (notices?.length() ?: 0)) {
            val notice = notices!!.getJSONObject(index)
            val name = notice.optString("key")
            if (notice.optBoolean("read") || name.isBlank() || !seen.add(name)) continue
            if (notify) post(context, "notice-$owner-$name", notice.optString("title"), notice.optString("text"), "notices")
        }
        val release = account.optJSONObject("release")
        val installed = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode }.getOrDefault(0L)
        val latest = release?.optLong("version_code") ?: 0L
        if (latest > installed && seen.add("release-$latest") && notify) {
            post(context, "release-$latest", "Доступно обновление СвояСеть", "Версия ${release?.optString("version_name")} готова к установке.", "release")
        }
        MmkvManager.encodeSettings(key, seen.joinToString(","))
    }

    fun post(context: Context, key: String, title: String, text: String, channel: String) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val name = when (channel) { "support" -> "Поддержка"; "release" -> "Обновления"; else -> "Уведомления" }
        manager.createNotificationChannel(NotificationChannel(channel, name, NotificationManager.IMPORTANCE_DEFAULT))
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.let { PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE) }
        val notification = Notification.Builder(context, channel)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        manager.notify((key.hashCode() and 0x3fffffff) + 10_000, notification)
    }
}
