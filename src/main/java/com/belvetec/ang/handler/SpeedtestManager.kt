package com.belvetec.ang.handler

import libcore.CoreController

object SpeedtestManager {
    const val DELAY_TEST_URL = "pref_delay_test_url"

    /** Delay in ms of one request through a temporary core started from [content]; -1 on failure. */
    fun realPing(content: String): Long = CoreController.measureOutboundDelay(
        content,
        MmkvManager.decodeSettingsString(DELAY_TEST_URL)?.takeIf { it.isNotBlank() } ?: "https://www.gstatic.com/generate_204",
    )
}
