/*
 * Runs a self-reposting redraw loop for the connection toggle. Each run invalidates the toggle and
 * schedules itself again, and the loop stops as soon as any of the checks below fails.
 */
package com.belvetec.ang.ui

import android.view.View

internal class SvoyaSetActivityConnectionToggleAnimateRunnable(
    private val toggle: SvoyaSetActivity.ConnectionToggle,
    private val activity: SvoyaSetActivity
) : Runnable {
    /**
     * Keep redrawing only while the toggle is pending or ready; otherwise it stays static.
     */
    override fun run() {
        if (toggle.isAttachedToWindow &&
            toggle.windowVisibility == View.VISIBLE &&
            (toggle.pending || toggle.ready) &&
            activity.uiFlag("animations")
        ) {
            toggle.invalidate()
            // Reposts every 16 ms, or every 80 ms on TV. Once a check fails, nothing reposts it,
            // so it must be posted again to restart.
            toggle.postDelayed(this, if (activity.isTv()) 80L else 16L)
        }
    }
}
