package com.belvetec.ang.handler

/**
 * Pure helpers that map status flags and numbers to home-screen states; in each when, the order of
 * branches sets which condition wins.
 */
object SvoyaSetHomeInfo {
    enum class Lte { UPGRADE, ACTIVE, OFFLINE, NOT_NEEDED, READY, CHECKING }
    enum class Reminder { NONE, STARTUP, TELEGRAM }

    /**
     * Missing entitlement wins over everything, and an eligible LTE state is shown as READY even
     * when the primary route is reachable.
     */
    fun lte(entitled: Boolean, active: Boolean, network: String, primaryReachable: Boolean,
        eligible: Boolean): Lte = when {
        !entitled -> Lte.UPGRADE
        active -> Lte.ACTIVE
        network == "offline" -> Lte.OFFLINE
        eligible -> Lte.READY
        primaryReachable -> Lte.NOT_NEEDED
        else -> Lte.CHECKING
    }

    fun reminder(bootEnabled: Boolean, telegramLinked: Boolean, telegramReady: Boolean,
        connected: Boolean, startupPending: Boolean, telegramPending: Boolean): Reminder =
        when {
            // The Telegram reminder takes priority over the startup reminder when both are
            // pending.
            telegramPending && connected && telegramReady && !telegramLinked -> Reminder.TELEGRAM
            startupPending && !bootEnabled -> Reminder.STARTUP
            else -> Reminder.NONE
        }

    /**
     * Returns 0 when total is zero or negative; used 1500 of 1000 gives 150, clamped to 100, and
     * negative usage counts as 0.
     */
    fun usedPercent(used: Long, total: Long): Float =
        if (total <= 0L) 0f else (used.coerceAtLeast(0L) * 100.0 / total).coerceIn(0.0, 100.0).toFloat()

    /**
     * An update is optional only when it is newer, the installed version meets the minimum, and it
     * is not marked required.
     */
    fun optionalUpdate(latest: Int, installed: Int, minimum: Int, required: Boolean): Boolean =
        latest > installed && minimum <= installed && !required

    fun showReminder(draw: Int): Boolean = draw == 0
}
