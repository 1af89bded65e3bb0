package apps.testo.vl.app

import android.os.Looper
import apps.testo.vl.app.feature.main.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Locale

/** Starts the app as Android does, with the device's default language set to [lang]. */
fun startApp(lang: String): MainActivity {
    Locale.setDefault(Locale(lang))
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

val MainActivity.bottomNavigation: BottomNavigationView get() = findViewById(R.id.bottomNavigationView)

/** The bottom navigation's tab titles, in order. */
val MainActivity.tabTitles: List<String> get() = bottomNavigation.menu.let { menu ->
    (0 until menu.size()).map { menu.getItem(it).title.toString() }
}

/** Taps the bottom navigation's tab [id]. */
fun MainActivity.tab(id: Int) {
    bottomNavigation.selectedItemId = id
    shadowOf(Looper.getMainLooper()).idle()
}
