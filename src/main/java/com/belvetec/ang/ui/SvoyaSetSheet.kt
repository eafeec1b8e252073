/*
 * Builds a dark, rounded dialog pinned to the bottom of the screen from a fluent Builder that
 * collects a title, message, custom view, list items and up to three buttons, and lays them out in
 * create(). The body sits in a height-capped ScrollView, with the buttons stacked below it in
 * positive, neutral, negative order. Each button and list item dismisses the sheet before calling
 * its callback. Buttons are stored in the sheet's actions map so getButton can return them after
 * create(). Clickable views get a focus highlight, and in television or car UI modes the positive
 * button or the first body child takes focus on show.
 */
package com.belvetec.ang.ui

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * The constructor is private, so instances come only from Builder.create().
 */
class SvoyaSetSheet private constructor(context: Context) : Dialog(context) {
    /**
     * create() fills this with one entry per configured button, keyed by its DialogInterface
     * BUTTON_* constant.
     */
    private val actions = mutableMapOf<Int, Button>()

    /**
     * getValue throws NoSuchElementException for a button that was never set, e.g.
     * getButton(BUTTON_NEUTRAL) when only setPositiveButton was called.
     */
    fun getButton(which: Int): Button = actions.getValue(which)

    class Builder(private val context: Context) {
        private var title = ""
        private var message = ""
        private var custom: View? = null
        private var compact = false
        // Keyed by BUTTON_* constant, so setting the same kind twice replaces the earlier label
        // and action; a null action still shows a button that only dismisses.
        private val buttons = linkedMapOf<Int, Pair<String, ((DialogInterface, Int) -> Unit)?>>()
        private var items: Array<String>? = null
        private var itemAction: ((DialogInterface, Int) -> Unit)? = null

        fun setTitle(value: String) = apply { title = value }
        fun setMessage(value: String) = apply { message = value }
        fun setView(value: View) = apply { custom = value }
        fun setCompact(value: Boolean) = apply { compact = value }
        fun setPositiveButton(
            value: String,
            action: ((DialogInterface, Int) -> Unit)?,
        ) = apply { buttons[DialogInterface.BUTTON_POSITIVE] = value to action }
        fun setNegativeButton(
            value: String,
            action: ((DialogInterface, Int) -> Unit)?,
        ) = apply { buttons[DialogInterface.BUTTON_NEGATIVE] = value to action }
        fun setNeutralButton(
            value: String,
            action: ((DialogInterface, Int) -> Unit)?,
        ) = apply { buttons[DialogInterface.BUTTON_NEUTRAL] = value to action }
        // Each item becomes a non-primary button, and the action receives the item's index.
        fun setItems(value: Array<String>, action: (DialogInterface, Int) -> Unit) = apply {
            items = value
            itemAction = action
        }

        fun create(): SvoyaSetSheet {
            val sheet = SvoyaSetSheet(context)
            sheet.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val accent = Color.rgb(174, 250, 74)
            val root = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // Compact mode cuts the bottom padding from 24dp to 12dp and, below, hides the
                // grab handle.
                setPadding(dp(22), dp(12), dp(22), if (compact) dp(12) else dp(24))
                background = GradientDrawable().apply {
                    setColor(Color.rgb(19, 21, 27))
                    cornerRadius = dp(28).toFloat()
                    setStroke(dp(1), Color.argb(45, 255, 255, 255))
                }
            }
            // The 36x4dp grey handle bar is centred with a 20dp gap below it.
            if (!compact) {
                root.addView(View(context).apply {
                    background = GradientDrawable().apply {
                        setColor(Color.rgb(95, 99, 108))
                        cornerRadius = dp(2).toFloat()
                    }
                }, LinearLayout.LayoutParams(dp(36), dp(4)).apply {
                    gravity = Gravity.CENTER
                    bottomMargin = dp(20)
                })
            }
            // The title label is added even when blank, so its bottom padding still applies.
            root.addView(label(title, 23f).apply { typeface = Typeface.DEFAULT_BOLD })

            // With a 2000px screen height, the body caps at 1280px in compact mode and at 880px
            // otherwise.
            val maxRatio = if (compact) 0.64 else 0.44
            // Body height is capped at a fraction of the screen height.
            val scroll = object : ScrollView(context) {
                // The parent's height spec is swapped for AT_MOST the cap, so short content wraps
                // and long content scrolls.
                override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(
                            (context.resources.displayMetrics.heightPixels * maxRatio).toInt(),
                            MeasureSpec.AT_MOST,
                        ),
                    )
                }
            }.apply {
                isVerticalScrollBarEnabled = false
                overScrollMode = View.OVER_SCROLL_NEVER
            }
            val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            // A blank message adds no view.
            if (message.isNotBlank()) {
                content.addView(label(message, 15f).apply {
                    setTextColor(Color.rgb(160, 166, 178))
                    setLineSpacing(dp(3).toFloat(), 1f)
                })
            }
            custom?.let {
                (it.parent as? ViewGroup)?.removeView(it)
                content.addView(it)
            }
            items?.let { values ->
                values.forEachIndexed { index, value ->
                    content.addView(actionButton(accent, value, primary = false) {
                        sheet.dismiss()
                        itemAction?.invoke(sheet, index)
                    })
                }
            }
            scroll.addView(content)
            root.addView(scroll, LinearLayout.LayoutParams(-1, -2))
            // This fixed order applies no matter which setter ran first, and unset kinds are
            // skipped.
            listOf(
                DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEUTRAL,
                DialogInterface.BUTTON_NEGATIVE,
            ).forEach { which ->
                val entry = buttons[which] ?: return@forEach
                // Only the positive button gets the accent fill and dark text.
                val button = actionButton(accent, entry.first, primary = which == DialogInterface.BUTTON_POSITIVE) {
                    sheet.dismiss()
                    entry.second?.invoke(sheet, which)
                }
                sheet.actions[which] = button
                root.addView(button)
            }

            sheet.setContentView(root)
            // uiMode is masked down to its type bits, and both television and car types count as
            // TV here.
            val isTv = context.resources.configuration.uiMode and
                Configuration.UI_MODE_TYPE_MASK in setOf(Configuration.UI_MODE_TYPE_TELEVISION, Configuration.UI_MODE_TYPE_CAR)
            // This runs after every button is added, so all of them get the focus highlight.
            setupFocus(root)
            if (isTv) {
                sheet.setOnShowListener {
                    (sheet.actions[DialogInterface.BUTTON_POSITIVE] ?: content.getChildAt(0))?.requestFocus()
                }
            }
            sheet.window?.apply {
                // A transparent window background lets the root's rounded corners show through.
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                setDimAmount(0.65f)
                setGravity(Gravity.BOTTOM)
                attributes = attributes.apply { windowAnimations = android.R.style.Animation_Dialog }
                // Full width, with height wrapping the content and the window anchored to the
                // bottom by setGravity.
                setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                navigationBarColor = Color.rgb(19, 21, 27)
            }
            return sheet
        }

        fun show(): SvoyaSetSheet = create().also { it.show() }
        // Truncates to whole pixels; at density 2.75, dp(22) gives 60.
        private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

        private fun label(value: String, size: Float) = TextView(context).apply {
            text = value
            textSize = size
            setTextColor(Color.rgb(237, 247, 240))
            setPadding(0, 0, 0, dp(if (compact) 8 else 16))
        }

        // Builds a full-width button that runs action on click; compact mode shrinks padding,
        // minimum height and top margin.
        private fun actionButton(
            accent: Int,
            value: String,
            primary: Boolean,
            action: () -> Unit,
        ) = Button(context).apply {
            text = value
            isAllCaps = false
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(if (primary) Color.rgb(6, 24, 16) else Color.rgb(230, 244, 236))
            background = GradientDrawable().apply {
                setColor(if (primary) accent else Color.rgb(32, 35, 43))
                cornerRadius = dp(16).toFloat()
            }
            setPadding(dp(12), dp(if (compact) 8 else 12), dp(12), dp(if (compact) 8 else 12))
            minimumHeight = dp(if (compact) 44 else 50)
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(if (compact) 6 else 9) }
            setOnClickListener { action() }
        }

        @Suppress("DEPRECATION")
        private fun setupFocus(view: View) {
            // Only clickable views, both the buttons built here and any clickable views inside the
            // custom view, become focusable. Their existing focus listener is replaced by one that
            // shows a translucent accent fill with a 4dp white stroke while focused.
            if (view.isClickable) {
                view.isFocusable = true
                view.setOnFocusChangeListener { target, focused ->
                    target.foreground = if (focused) GradientDrawable().apply {
                        setColor(Color.argb(28, 174, 250, 74))
                        cornerRadius = dp(16).toFloat()
                        setStroke(dp(4), Color.WHITE)
                    } else null
                }
            }
            // Recurses through every descendant, including the scroll view's content.
            if (view is ViewGroup) for (i in 0 until view.childCount) setupFocus(view.getChildAt(i))
        }
    }
}
