/*
 * Rejects actions while busy or within 300 of the last accepted time; an earlier clock reading is
 * accepted.
 */
package com.belvetec.ang.handler

class SvoyaSetActionGate {
    private var lastAccepted: Long? = null

    fun accept(busy: Boolean, now: Long): Boolean {
        if (busy) return false
        lastAccepted?.let { last ->
            if (now >= last && now - last < 300) return false
        }
        lastAccepted = now
        return true
    }
}
