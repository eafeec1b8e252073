/*
 * Caps the content child's width at 1100 dp, or the available width if smaller, when the activity
 * is wide. Otherwise the child fills the parent.
 */
package com.belvetec.ang.ui

import android.view.View
import android.widget.FrameLayout

/** Root container limits the content width on wide screens. */
internal class SvoyaSetActivityFrameLayout(
    private val activity: SvoyaSetActivity
) : FrameLayout(activity) {
    override fun onMeasure(w: Int, h: Int) {
        (activity.content.layoutParams as? LayoutParams)?.width =
            if (activity.wide) {
                minOf(
                    View.MeasureSpec.getSize(w),
                    activity.dp(1100)
                )
            } else {
                LayoutParams.MATCH_PARENT
            }
        // Measures after the width is set, so the new layout params apply in this same pass.
        super.onMeasure(w, h)
    }
}
