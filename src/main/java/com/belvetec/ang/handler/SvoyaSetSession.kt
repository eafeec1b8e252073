/*
 * Whether the user wants the VPN on: begun by a connect, ended by a disconnect or by the account
 * guard when access is lost. Kept in settings, so it outlives the service and the process.
 */
package com.belvetec.ang.handler

object SvoyaSetSession {
    private const val KEY = "svoyaset_session_active"

    fun begin() = MmkvManager.encodeSettings(KEY, true)
    fun end() = MmkvManager.encodeSettings(KEY, false)
    fun active(): Boolean = MmkvManager.decodeSettingsBool(KEY, false)
}
