/*
 * Draws four rising signal bars for a server from its JSON meta. The available flag and ping_ms
 * decide how many bars are lit green; the rest are drawn grey.
 */
package com.belvetec.ang.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import org.json.JSONObject

/** Signal bars derived from the server's availability and ping. */
internal class SvoyaSetActivitySignalView(
    private val meta: JSONObject,
    private val activity: SvoyaSetActivity
) : View(activity) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * The accessibility label depends only on the available flag, not on the ping.
     */
    init {
        contentDescription =
            if (meta.optBoolean("available")) {
                "Сервер доступен"
            } else {
                "Нет подтверждённой связи"
            }
    }

    override fun onDraw(canvas: Canvas) {
        val ping = meta.optLong("ping_ms", -1)
        // If the server is unavailable or ping_ms is missing (default -1), no bars light. Under
        // 180 ms lights four, under 350 ms three, and anything slower two, so a 200 ms ping lights
        // three.
        val active = if (!meta.optBoolean("available") || ping < 0) {
            0
        } else if (ping < 180) {
            4
        } else if (ping < 350) {
            3
        } else {
            2
        }

        repeat(4) { index ->
            paint.color = if (index < active) activity.green else Color.rgb(59, 78, 70)
            // Each bar starts at a quarter-width step and is a sixth of the width wide. Its top
            // rises by 20% of the height per index, from 0.65 down to 0.05.
            val left = width * index.toFloat() / 4f
            canvas.drawRoundRect(
                left,
                height * (0.65f - index * 0.20f),
                left + width / 6f,
                height.toFloat(),
                activity.dp(1).toFloat(),
                activity.dp(1).toFloat(),
                paint
            )
        }
    }
}
