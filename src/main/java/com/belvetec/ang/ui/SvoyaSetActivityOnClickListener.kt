/*
 * Forwards a click on a server row to the activity's handleClick, passing the name, row, label and
 * group layout captured when this listener was built.
 */
package com.belvetec.ang.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.belvetec.ang.handler.SvoyaSetServerGroups

internal class SvoyaSetActivityOnClickListener(
    private val activity: SvoyaSetActivity,
    private val name: String,
    private val row: LinearLayout,
    private val textView: TextView,
    private val groupLayout: SvoyaSetServerGroups.Layout
) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.handleClick(name, row, textView, groupLayout, view)
    }
}
