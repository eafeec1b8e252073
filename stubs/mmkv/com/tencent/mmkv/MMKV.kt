/*
 * Stand-in for the MMKV library (com.tencent:mmkv), whose native part does not load on the JVM.
 * It keeps only the members MmkvManager calls. Each instance is a properties file under the
 * directory that initialize sets, written on every change, so values survive a restart of the app;
 * initialize drops the loaded instances, as a new process would.
 */
package com.tencent.mmkv

import android.content.Context
import java.io.File
import java.util.Properties

class MMKV private constructor(private val file: File) {
    private val values = Properties().apply { if (file.exists()) file.inputStream().use(::load) }

    @Synchronized
    private fun put(key: String, value: String?): Boolean {
        if (value == null) values.remove(key) else values[key] = value
        file.parentFile?.mkdirs()
        val temporary = File(file.parentFile, "${file.name}.tmp")
        temporary.outputStream().use { values.store(it, null) }
        return temporary.renameTo(file)
    }

    fun encode(key: String, value: String?): Boolean = put(key, value)
    fun encode(key: String, value: Boolean): Boolean = put(key, value.toString())
    @Synchronized fun decodeString(key: String): String? = values.getProperty(key)
    @Synchronized fun decodeBool(key: String, defaultValue: Boolean): Boolean =
        values.getProperty(key)?.toBooleanStrictOrNull() ?: defaultValue

    companion object {
        const val SINGLE_PROCESS_MODE = 1
        const val MULTI_PROCESS_MODE = 2
        private var root: File? = null
        private val opened = mutableMapOf<String, MMKV>()

        @JvmStatic
        @Synchronized
        fun initialize(context: Context): String {
            val directory = File(context.filesDir, "mmkv").apply { mkdirs() }
            root = directory
            opened.clear()
            return directory.path
        }

        @JvmStatic
        @Synchronized
        fun mmkvWithID(id: String, mode: Int): MMKV {
            val directory = checkNotNull(root) { "MMKV.initialize must be called first" }
            return opened.getOrPut(id) { MMKV(File(directory, id)) }
        }
    }
}
