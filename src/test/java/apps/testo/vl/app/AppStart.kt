package apps.testo.vl.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start on Robolectric, its host here: as when a user taps the app's icon, the manifest's
 * Application class is created and MainActivity goes through its whole start-up. Prints what the
 * screen shows and saves a screenshot under target/. Run with the language (ru or en) as argument.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {

    @Test
    fun start() {
        val lang = System.getProperty("lang", "ru")
        val activity = startApp(lang)
        println("WebView loads: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        println("Bottom navigation: " + activity.tabTitles.joinToString())
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start-$lang.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("lang", args.firstOrNull() ?: "ru")
            JUnitCore.main(AppStart::class.java.name)
        }
    }
}
