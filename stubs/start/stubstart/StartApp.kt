/*
 * Starts the app as a user would, on this machine: the stub API server runs in-process, the app's
 * API setting points at it, and the manifest's launcher activity is launched under Robolectric
 * (the manifest's Application runs first). It prints the text of each visible view and writes a
 * PNG of the window to target/start-screen.png. Run it with the README's start command.
 */
package stubstart

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SvoyaSetApi
import com.belvetec.ang.ui.SvoyaSetActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.StubApiServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val server = StubApiServer().start()
        MmkvManager.encodeSettings(SvoyaSetApi.URL_KEY, server.url)
        val controller = Robolectric.buildActivity(SvoyaSetActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val window = controller.get().window.decorView
        show(window)
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(android.graphics.Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${file.absolutePath}")
        controller.pause().stop().destroy()
        server.stop()
    }

    private fun show(view: View) {
        if (!view.isShown) return
        if (view is TextView) println(view.text.ifEmpty { view.hint ?: "" })
        else view.contentDescription?.let { println("[$it]") }
        if (view is ViewGroup) for (index in 0 until view.childCount) show(view.getChildAt(index))
    }
}
