/*
 * Reads the url field of a release JSON object, accepts it only as a tightly constrained HTTPS APK
 * link, and opens it in a browser through an ACTION_VIEW intent. Every entry point goes through
 * downloadUri, so a bad link throws IllegalArgumentException before any intent is built or
 * started.
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.json.JSONObject
import java.net.URI

object SvoyaSetBrowserUpdate {
    fun downloadUri(release: JSONObject): Uri {
        val raw = release.optString("url").trim()
        // A missing url yields an empty string from optString, which fails this length check.
        require(raw.length in 1..4096) { "Некорректная ссылка на обновление" }
        val uri = runCatching { URI(raw) }.getOrNull()
            ?: throw IllegalArgumentException("Некорректная ссылка на обновление")
        val host = uri.host?.lowercase()
        require(
            uri.scheme?.lowercase() == "https" &&
                host in setOf("updates.example", "mirror.example") &&
                uri.rawUserInfo == null &&
                uri.port in setOf(-1, 443) &&
                uri.rawFragment == null &&
                uri.path.orEmpty().startsWith("/assets/apps/") &&
                uri.path.orEmpty().endsWith(".apk") &&
                uri.normalize().rawPath == uri.rawPath &&
                uri.path.orEmpty().split('/').none { it == ".." || it == "." }) {
            "Обновление должно вести на официальный HTTPS-адрес СвояСеть"
        }
        return Uri.parse(uri.toASCIIString())
    }

    fun browserIntent(release: JSONObject): Intent =
        Intent(Intent.ACTION_VIEW, downloadUri(release)).addCategory(Intent.CATEGORY_BROWSABLE)

    fun open(context: Context, release: JSONObject) {
        val intent = browserIntent(release)
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
