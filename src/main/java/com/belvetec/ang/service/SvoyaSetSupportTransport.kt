package com.belvetec.ang.service

import android.content.Context
import com.belvetec.ang.handler.SvoyaSetApi
import java.net.HttpURLConnection
import java.net.URL

object SvoyaSetSupportTransport {
    /** A GET to [path] on the API with the session token; the long read timeout outlasts a long poll. */
    fun connection(context: Context, path: String): HttpURLConnection =
        (URL(SvoyaSetApi.baseUrl() + path).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 70_000
            setRequestProperty("Accept", "application/json")
            SvoyaSetApi.token()?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
}
