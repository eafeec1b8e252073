package com.belvetec.ang.handler

import com.tencent.mmkv.MMKV

object MmkvManager {
    private const val ID_MAIN = "MAIN"
    private const val ID_SETTING = "SETTING"
    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"

    // Looked up on every call, so a new MMKV.initialize (a new process) is always honoured.
    private fun main() = MMKV.mmkvWithID(ID_MAIN, MMKV.MULTI_PROCESS_MODE)
    private fun settings() = MMKV.mmkvWithID(ID_SETTING, MMKV.MULTI_PROCESS_MODE)

    var selectServer: String?
        get() = main().decodeString(KEY_SELECTED_SERVER)
        set(value) {
            main().encode(KEY_SELECTED_SERVER, value)
        }

    fun decodeSettingsString(key: String): String? = settings().decodeString(key)
    fun encodeSettings(key: String, value: String?): Boolean = settings().encode(key, value)
    fun encodeSettings(key: String, value: Boolean): Boolean = settings().encode(key, value)
    fun decodeSettingsBool(key: String, defaultValue: Boolean = false): Boolean = settings().decodeBool(key, defaultValue)
}
