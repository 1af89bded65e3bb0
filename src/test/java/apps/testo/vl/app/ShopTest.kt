/*
 * Checks the web-shop side of MainActivity: its start-up (push set-up, location request, WebView
 * settings, home page, tab titles per language), which page each bottom tab loads, and how the
 * WebView client handles links to phones, banks, share targets, referrals and ordinary pages.
 * JUnit makes a new instance for each test, so each one gets an activity freshly started in
 * Russian. follow hands a URL to the client's shouldOverrideUrlLoading, and started reads what the
 * app launched. Results are read from Robolectric shadows: loaded URLs, reload counts, started
 * intents, logs, toasts and the clipboard.
 */
package apps.testo.vl.app

import android.Manifest
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import apps.testo.vl.app.feature.main.MainActivity
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * Each tab URL is built on this base.
 */
private const val HOME = "https://www.shop.example/"

@RunWith(RobolectricTestRunner::class)
class ShopTest {

    private val activity: MainActivity = startApp("ru")
    private val webView: WebView get() = activity.findViewById(R.id.webView)

    /** Hands [url] to the WebView's client, as the WebView does when a page navigates. */
    private fun follow(url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    /** The activity that the app started last, after the start's location permission request. */
    private fun started() = shadowOf(activity).nextStartedActivity.takeIf { it?.action != PackageManager.ACTION_REQUEST_PERMISSIONS }

    @Test
    fun startSetsUpPushAsksForLocationAndLoadsHomeWithRussianMenu() {
        assertEquals("YOUR_ONESIGNAL_APP_ID", OneSignal.appId)
        assertSame(activity.application, OneSignal.context)
        assertTrue(activity.application is MyApplication)
        // Coarse and fine location are requested together, in this order.
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals(HOME, shadowOf(webView).lastLoadedUrl)
        assertEquals(listOf("Магазин", "Корзина", "Профиль", "Пункты"), activity.tabTitles)
    }

    @Test
    fun otherLanguagesGetTheEnglishMenuThatStillWorks() {
        // A second activity in English; the cart load shows the tab ids still match the English
        // menu.
        val english = startApp("en")
        assertEquals(listOf("Shop", "Basket", "Profile", "Points"), english.tabTitles)
        english.tab(R.id.basketItem)
        assertEquals("${HOME}index.php?route=checkout/cart", shadowOf(english.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    /**
     * Points first makes the map frame visible, so the GONE check shows the tab hides it again.
     */
    private fun assertTabLoads(tab: Int, url: String) {
        activity.tab(R.id.pointItem)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mapFrame).visibility)
        activity.tab(tab)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mapFrame).visibility)
    }

    @Test
    fun shopTabLoadsHome() {
        // Basket first, so lastLoadedUrl holds the cart URL rather than the start-up HOME; HOME
        // afterwards must come from the Shop tab.
        activity.tab(R.id.basketItem)
        assertTabLoads(R.id.menuItem, HOME)
    }

    @Test
    fun basketTabLoadsCart() = assertTabLoads(R.id.basketItem, "${HOME}index.php?route=checkout/cart")

    @Test
    fun profileTabLoadsLogin() = assertTabLoads(R.id.profileItem, "${HOME}index.php?route=account/login")

    @Test
    fun phoneLinkDialsAndReloads() {
        assertTrue(follow("tel:+70000000001"))
        val dial = started()!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+70000000001", dial.dataString)
        // The page is reloaded exactly once after the dial intent.
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun bankSignInLinkLoadsInWebView() {
        // Handled by the app (true), but opened in the same WebView.
        val url = "https://private.auth.alfabank.ru/login"
        assertTrue(follow(url))
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun bankAppLinkOpensTheBankApp() {
        val bank = ComponentName("com.base.bankalfalah", "com.base.bankalfalah.Main")
        val packageManager = shadowOf(activity.packageManager)
        // A MAIN/LAUNCHER activity for the package is what lets the package manager give a launch
        // intent for it.
        packageManager.addActivityIfNotPresent(bank)
        packageManager.addIntentFilterForActivity(bank, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        assertTrue(follow("alfabank://pay?id=1"))
        val launch = started()!!
        assertEquals(Intent.ACTION_VIEW, launch.action)
        assertEquals("alfabank://pay?id=1", launch.dataString)
        assertEquals(bank, launch.component)
    }

    @Test
    fun bankAppLinkWithoutTheAppIsLogged() {
        assertTrue(follow("alfabank://pay?id=1"))
        assertNull(started())
        // Without the app nothing starts, and only this log line under the MainActivity tag
        // records it.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").any { it.msg == "ERROR bankalfalah intent == null" })
    }

    private fun assertShared(url: String, app: String, text: String) {
        assertTrue(follow(url))
        val chooser = started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the SEND intent in EXTRA_INTENT; it names the target app's package.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals(app, send.`package`)
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun telegramLinkSharesTheText() =
        assertShared("tg://msg?text=%D0%9F%D1%80%D0%B8%D0%B2%D0%B5%D1%82%2C%20%D0%BC%D0%B8%D1%80", "org.telegram.messenger", "Привет, мир")

    @Test
    fun whatsAppLinkSharesTheText() =
        assertShared("https://api.whatsapp.com/send?text=Hello%20world&type=custom_url", "com.whatsapp", "Hello world")

    @Test
    fun referralLinkIsCopied() {
        // A link with a ref parameter is copied and reported in a toast instead of being opened.
        val url = "${HOME}?ref=42"
        assertTrue(follow(url))
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals(url, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Ссылка скопирована в буфер обмена!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun otherLinksAreLeftToTheWebView() {
        // false and nothing started: the WebView loads an ordinary shop page itself.
        assertFalse(follow("${HOME}catalog"))
        assertNull(started())
    }
}
