/*
 * Carries a status code, an optional JSON payload and a retry delay in seconds.
 */
package com.belvetec.ang.handler

import org.json.JSONObject

class SvoyaSetApiException(
    val status: Int,
    message: String,
    val payload: JSONObject? = null,
    val retryAfterSeconds: Long? = null,
) : Exception(message)
