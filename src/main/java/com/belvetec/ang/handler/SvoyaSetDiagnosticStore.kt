/*
 * Keeps per-owner diagnostic state in one directory: a shared recent.log of cleaned events, hashed
 * cooldown timestamps in a properties file, one retry deadline file per owner and kind, and queued
 * JSON report bodies. The reading and writing methods all run inside locked, so calls from
 * different threads and processes are serialized. Whole-file replacements go through a sibling
 * temporary file that is moved atomically. enqueue caps the queue, pending lists an owner's files
 * oldest first, and acknowledge deletes a delivered one.
 */
package com.belvetec.ang.handler

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Instant
import java.util.Properties

/**
 * Every operation runs under a process-wide monitor plus an OS file lock on store.lock.
 */
class SvoyaSetDiagnosticStore(private val directory: File) {
    /**
     * The monitor lives in the companion object, so it is shared by every instance in the process,
     * and the channel lock then excludes other processes. The directory is created first so the
     * lock file can be opened on first use.
     */
    private fun <T> locked(action: () -> T): T = synchronized(monitor) {
        directory.mkdirs()
        RandomAccessFile(File(directory, "store.lock"), "rw").use { file ->
            file.channel.lock().use { action() }
        }
    }
    /**
     * The temporary file sits beside the target so the move stays on one file system, as
     * ATOMIC_MOVE needs, and readers see either the old or the new content.
     */
    private fun File.atomic(content: String) {
        val temporary = File(parentFile, "$name.tmp"); temporary.writeText(content); Files.move(temporary.toPath(), toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** Appends a cleaned event line for [owner]; once the log exceeds 128 KiB it is cut to its last 80 lines. */
    fun log(owner: Long, event: String) = locked {
        // Non-positive owners are dropped silently.
        if (owner <= 0) return@locked
        val log = File(directory, "recent.log")
        // Trimming runs before the append and keeps 80 lines across all owners combined.
        if (log.length() > 131072) log.atomic(log.readLines().takeLast(80).joinToString("\n", postfix = "\n"))
        // Line breaks (\n, \r\n and \r) survive clean, so they are folded here to keep one event
        // per line, which the prefix filter in snapshot relies on.
        log.appendText("$owner\t${Instant.now()} ${clean(event).lines().joinToString(" ↳ ")}\n")
    }
    
    fun snapshot(owner: Long): String = locked {
        // The tab stops owner 1 from matching lines written by owner 12.
        val prefix = "$owner\t"
        // With no log this returns an empty string; otherwise it returns the owner's last 120
        // lines without the prefix, then keeps their last 12,000 characters.
        File(directory, "recent.log").takeIf(File::exists)?.readLines()
            ?.filter { it.startsWith(prefix) }
            ?.takeLast(120)
            ?.joinToString("\n") { it.removePrefix(prefix) }
            .orEmpty()
            .takeLast(12_000)
    }

    /** Returns true when the cooldown for [key] has elapsed; the attempt is recorded only if [record] is set. */
    fun allow(owner: Long, key: String, interval: Long, now: Long = System.currentTimeMillis(), record: Boolean = true): Boolean = locked {
        val file = File(directory, "cooldown.properties"); val properties = Properties()
        if (file.exists()) file.inputStream().use(properties::load)
        // The lowercase hex SHA-256 of "owner:key" is the property name, so the key text itself is
        // not stored.
        val digest = MessageDigest.getInstance("SHA-256").digest("$owner:$key".toByteArray()).joinToString("") { "%02x".format(it) }
        val last = properties.getProperty(digest)?.toLongOrNull() ?: 0L
        // For example, with last 1000, interval 500 and now 1300, the gap of 300 falls in 0 until
        // 500, so the call is refused. A key with no entry reads as 0 and a negative gap falls
        // outside the range, so both are allowed.
        if (now - last in 0 until interval) return@locked false
        if (!record) return@locked true // inspect only, without consuming the cooldown
        // Entries more than 24 hours old are pruned only when an attempt is recorded.
        properties.entries.removeIf { (now - (it.value.toString().toLongOrNull() ?: 0L)) > 24L * 60L * 60L * 1000L }
        properties[digest] = now.toString(); val temporary = File(directory, "cooldown.properties.tmp")
        temporary.outputStream().use { properties.store(it, null) }; Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        true
    }

    private fun retryFile(owner: Long, kind: String): File {
        // Any other kind throws IllegalArgumentException.
        require(kind in setOf("manual", "crash", "error"))
        return File(directory, "retry-$owner-$kind.until")
    }

    /** Stores and returns a retry deadline [seconds] after [now], clamped to between 1 second and 24 hours. */
    fun deferDelivery(owner: Long, kind: String, seconds: Long, now: Long = System.currentTimeMillis()): Long = locked {
        // For example, seconds 0 becomes 1 and yields now + 1,000; seconds 100,000 becomes 86,400
        // and yields now + 86,400,000.
        val retryAt = now + seconds.coerceIn(1L, 24L * 3_600L) * 1_000L
        retryFile(owner, kind).atomic(retryAt.toString())
        retryAt
    }

    fun deliveryDeadline(owner: Long, kind: String, now: Long = System.currentTimeMillis()): Long = locked {
        val file = retryFile(owner, kind)
        if (!file.isFile) return@locked 0L
        val retryAt = file.readText().toLongOrNull() ?: 0L
        // A deadline that has passed, is unreadable or lies more than 24 hours ahead is deleted
        // and read as 0, meaning no wait.
        if (retryAt - now !in 1..(24L * 3_600_000L)) { file.delete(); return@locked 0L }
        retryAt
    }

    fun enqueue(owner: Long, id: String, body: String, manual: Boolean): Boolean = locked {
        // The id must be 36 hex digits or dashes and the body at most 90,000 UTF-8 bytes;
        // otherwise the call throws.
        require(owner > 0 && id.matches(Regex("[0-9a-f-]{36}")) && body.toByteArray().size <= 90_000)
        val queued = directory.listFiles { file -> file.extension == "json" }.orEmpty()
        // At 50 files the oldest non-manual one is deleted; if every file is manual, nothing is
        // written and the result is false.
        if (queued.size >= 50) queued.filterNot { it.name.contains("-manual-") }.minByOrNull(File::lastModified)?.delete() ?: return@locked false
        // The same owner, mode and id overwrite an earlier file.
        File(directory, "$owner-${if (manual) "manual" else "auto"}-$id.json").atomic(body); true }

    fun pending(owner: Long): List<File> = locked { directory.listFiles { file -> file.extension == "json" && file.name.startsWith("$owner-") }.orEmpty().sortedBy(File::lastModified) }
    /**
     * The file is deleted only if it sits directly in this directory; otherwise, or if the delete
     * fails, the result is false.
     */
    fun acknowledge(file: File) = locked { file.parentFile.canonicalFile == directory.canonicalFile && file.delete() }

    companion object {
        private val monitor = Any()
        /** Strips control characters, redacts links, secrets, ids, keys, e-mails, addresses and hosts, then cuts to [limit]. */
        fun clean(value: String, limit: Int = 1_400) =
            value.replace(Regex("[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f]"), "")
                .replace(Regex("(?i)\\b(?:https?|vless|vmess|trojan|ss|ssr|hysteria2?|hy2|tuic|wireguard)://[^\\s<>\"']+"), "[link]")
                .replace(Regex("(?i)Bearer\\s+[^\\s,;]+"), "Bearer [hidden]")
                .replace(Regex("(?i)([\"']?(?:password|passwd|token|secret|authorization|private[_-]?key|public[_-]?key|uuid|email|phone|subscription)[\"']?\\s*[:=]\\s*)[\"']?[^\\s,;}]+"), "$1[hidden]")
                .replace(Regex("(?i)\\b[0-9a-f]{8}-(?:[0-9a-f]{4}-){3}[0-9a-f]{12}\\b"), "[id]")
                .replace(Regex("\\b[A-Za-z0-9+_/-]{32,}={0,2}\\b"), "[key]")
                .replace(Regex("(?i)\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}\\b"), "[email]")
                .replace(Regex("\\b(?:\\d{1,3}\\.){3}\\d{1,3}(?::\\d+)?\\b"), "[address]")
                .replace(Regex("(?i)(?:tcp|udp):[^\\s,;]+|\\b(?:[a-z0-9-]+\\.)+[a-z]{2,}:\\d+"), "[destination]")
                .replace(Regex("\\b(?:[a-z0-9-]+\\.)+[a-z]{2,63}\\b"), "[host]")
                .replace(Regex("(?i)\\[[0-9a-f:]{3,}\\](?::\\d+)?"), "[address]").take(limit)
    }
}
