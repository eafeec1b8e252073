/*
 * Decides whether failed probes justify restarting the core on another profile. A fresh start is
 * given a grace period, and recent payload traffic means the transport still moves data. After
 * that, a route never verified, or a sensitive (turbo or split) one, is left after two failures,
 * a verified one after three, and any route that has failed for 10 s.
 */
package com.belvetec.ang.service

object SvoyaSetRecoveryDecision {
    fun shouldRestart(
        now: Long,
        startedAt: Long,
        firstFailureAt: Long,
        failures: Int,
        routeVerified: Boolean,
        sensitive: Boolean,
        lastTransportAt: Long,
    ): Boolean {
        if (now - startedAt < if (sensitive) 4_000L else 8_000L) return false
        if (lastTransportAt > 0L && now - lastTransportAt in 0..5_000L) return false
        val needed = if (!routeVerified || sensitive) 2 else 3
        return failures >= needed || (failures > 0 && now - firstFailureAt >= 10_000L)
    }
}
