/*
 * Runs a shop site inside a WebView, with a bottom navigation bar and a frame that can show a map
 * fragment over it. onCreate sets a language flag from the device locale, configures the WebView,
 * asks for location permission and installs a WebViewClient. That client sends dial links, bank
 * deep links, messenger shares and referral links to other apps or to the clipboard instead of
 * loading them. The navigation listener either loads a page into the same WebView and hides the
 * map frame, or shows the frame and swaps in a new MapFragment. Every view lookup goes through
 * findViewById, so setContentView must run before initView and initListeners.
 */
package apps.testo.vl.app.feature.main

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction
import apps.testo.vl.app.R
import apps.testo.vl.app.feature.map.MapFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * True when the device language equals lang. It is set in onCreate before initView and the
     * menu check, which both read it.
     */
    private var lang_b : Boolean = true
    private val lang : String = "ru"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Locale language codes are lowercase ISO codes. A device set to Russian gives "ru" and
        // the flag stays true; any other language, such as "en", makes it false.
        lang_b = Locale.getDefault().getLanguage() == lang
        setContentView(R.layout.activity_main)
        initView()
        initListeners()
        // For a non-matching locale the menu is cleared first, so the English items replace the
        // layout's menu rather than being appended to it.
        if(!lang_b) {
            findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu.clear()
            findViewById<BottomNavigationView>(R.id.bottomNavigationView).inflateMenu(R.menu.app_menu_en)
        }
    }

    private fun initView() {
        // The permission request is asynchronous, so the WebView is configured and the first page
        // loaded whether or not the user has answered yet.
        checkPermission()

        findViewById<WebView>(R.id.webView).getSettings().setJavaScriptEnabled(true)
        // Third-party cookies are set per WebView. This call lets embedded content from other
        // domains store cookies.
        CookieManager.getInstance().setAcceptThirdPartyCookies(findViewById(R.id.webView), true);

        findViewById<WebView>(R.id.webView).getSettings().setJavaScriptCanOpenWindowsAutomatically(true)
        findViewById<WebView>(R.id.webView).getSettings().setAllowFileAccess(true)
        // This replaces the whole default user agent string instead of appending to it.
        findViewById<WebView>(R.id.webView).getSettings().setUserAgentString("Android")
        findViewById<WebView>(R.id.webView).getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE)
        findViewById<WebView>(R.id.webView).getSettings().setBuiltInZoomControls(true)
        findViewById<WebView>(R.id.webView).getSettings().setDisplayZoomControls(false)
        // Overview mode together with a wide viewport lets pages lay out at their declared width
        // and open zoomed out to fit the screen.
        findViewById<WebView>(R.id.webView).getSettings().setLoadWithOverviewMode(true)
        // Web geolocation also depends on the app holding the location permission requested in
        // checkPermission.
        findViewById<WebView>(R.id.webView).getSettings().setGeolocationEnabled(true)
        findViewById<WebView>(R.id.webView).getSettings().setUseWideViewPort(true)
        // DOM storage turns on localStorage and sessionStorage for the loaded pages.
        findViewById<WebView>(R.id.webView).getSettings().setDomStorageEnabled(true)

        // Включаем загрузку изображений с сайта
        findViewById<WebView>(R.id.webView).getSettings().setLoadsImagesAutomatically(true)

        findViewById<WebView>(R.id.webView).apply {
            webViewClient = object : WebViewClient() {
                // Intercepts phone links, bank links, messenger shares and referral links
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    // Returning true stops the WebView's own load. Every handled branch falls
                    // through to return true, and only the last else returns false so normal
                    // navigation continues. A null request turns into the string "null", matches
                    // no check, and so returns false.
                    Log.d(TAG, "should override url to ${request?.url}")

                    if (request?.url.toString().startsWith("tel:")) {
                        Log.d(TAG, "make call to ${request?.url}")

                        // ACTION_DIAL only opens the dialer with the number filled in, so it needs
                        // no call permission.
                        val intent : Intent = Intent(Intent.ACTION_DIAL, Uri.parse(request?.url.toString()))
                        startActivity(intent);
                        findViewById<WebView>(R.id.webView).reload()
                    } else if (request?.url.toString().contains("private.auth.alfabank")) {
                        val new_url : String = request?.url.toString()
                        Log.d(TAG, "go to private.auth.alfabank, load url: ${new_url}")
                        // The WebView loads this URL itself and the method returns true. The page
                        // therefore stays in the app rather than going to an outside handler.
                        findViewById<WebView>(R.id.webView).loadUrl(new_url)
                    } else if (request?.url.toString().startsWith("alfabank://")) {
                        val new_url : String = request?.url.toString()
                        try {
                            // getLaunchIntentForPackage returns null if the package is not
                            // installed. When it is installed, the launcher intent is reused as
                            // ACTION_VIEW with the deep link as its data.
                            val launcher: Intent? = packageManager.getLaunchIntentForPackage("com.base.bankalfalah")
                            if (launcher != null) {
                                launcher.setAction(Intent.ACTION_VIEW)
                                launcher.setData(Uri.parse(new_url))
                                startActivity(launcher)
                            } else {
                                Log.e(TAG, "ERROR bankalfalah intent == null")
                            }
                        } catch (e: ActivityNotFoundException) {
                            // If no activity can take the intent, the link is handed to the
                            // WebView instead.
                            Log.e(TAG, "ERROR load url ${new_url}")
                            findViewById<WebView>(R.id.webView).loadUrl(new_url)
                        }
                    } else if (request?.url.toString().contains("tg://msg?text=")) {
                        val full_url : String = request?.url.toString()
                        val array_tg : List<String> = full_url.split("tg://msg?text=")
                        val telegram_msg = Uri.decode(array_tg[1].substringBefore("&"))
                        intentMessageTelegram(telegram_msg)
                    } else if (request?.url.toString().contains("https://api.whatsapp.com/send?text=")) {
                        val full_url : String = request?.url.toString()
                        // Extracted the same way as the Telegram text: the part after the marker,
                        // cut at the first "&", then URL-decoded.
                        val array_wa : List<String> = full_url.split("https://api.whatsapp.com/send?text=")
                        val message_wa = Uri.decode(array_wa[1].substringBefore("&"))
                        intentMessageWhatsApp(message_wa)
                    } else if (request?.url.toString().contains("?ref=")) {
                        // Any URL containing "?ref=" is copied to the clipboard rather than
                        // opened, so the current page stays.
                        val new_url : String = request?.url.toString()
                        toClipboard(new_url)
                    } else {
                        return false
                    }
                    return true
                }
            }
            if(lang_b) { loadUrl("https://www.shop.example/") }
            else { loadUrl("https://www.shop.example/") }
        }
    }

    private fun checkPermission() {
        // Only the coarse permission is checked, but getPermission asks for coarse and fine
        // together.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            getPermission()
        }
    }

    private fun getPermission() {
        ActivityCompat.requestPermissions(
            this,
            listOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            ).toTypedArray(),
            10011
        )
    }

    private fun intentMessageTelegram(telegram_msg: String) {
        // setPackage limits the share to that one app. The caller has already decoded the text
        // that goes into EXTRA_TEXT.
        val sendIntent: Intent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.setType("text/plain")
        sendIntent.setPackage("org.telegram.messenger")
        sendIntent.putExtra(Intent.EXTRA_TEXT, telegram_msg)
        startActivity(Intent.createChooser(sendIntent, "Share with"));
    }

    private fun intentMessageWhatsApp(message_wa: String) {
        // Same flow as intentMessageTelegram, with the target package set to WhatsApp.
        val sendIntent: Intent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.setType("text/plain")
        sendIntent.setPackage("com.whatsapp")
        sendIntent.putExtra(Intent.EXTRA_TEXT, message_wa)
        startActivity(Intent.createChooser(sendIntent, "Share with"));
    }

    private fun toClipboard(ref_link: String){
        // Replaces the primary clip with the full link, with no label, then confirms with a long
        // toast.
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(null, ref_link)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, "Ссылка скопирована в буфер обмена!", Toast.LENGTH_LONG).show()
    }

    private fun initListeners() {
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).setOnNavigationItemSelectedListener{
            when(it.itemId)
            {
                R.id.menuItem -> {
                    if(lang_b) { findViewById<WebView>(R.id.webView).loadUrl("https://www.shop.example/") }
                    else { findViewById<WebView>(R.id.webView).loadUrl("https://www.shop.example/") }
                    // Each web tab hides the map frame, so a map opened earlier stops showing.
                    findViewById<FrameLayout>(R.id.mapFrame).visibility = View.GONE
                }
                R.id.basketItem -> {
                    if(lang_b) { findViewById<WebView>(R.id.webView).loadUrl("https://www.shop.example/index.php?route=checkout/cart") }
                    else { findViewById<WebView>(R.id.webView).loadUrl("https://www.shop.example/index.php?route=checkout/cart") }
                    findViewById<FrameLayout>(R.id.mapFrame).visibility = View.GONE
                }
                R.id.profileItem -> {
                    if(lang_b) { findViewById<WebView>(R.id.webView).loadUrl("https://www.shop.example/index.php?route=account/login") }
                    else { findViewById<WebView>(R.id.webView).loadUrl("https://www.shop.example/index.php?route=account/login") }
                    findViewById<FrameLayout>(R.id.mapFrame).visibility = View.GONE
                }
                R.id.pointItem -> {
                    // createConfigurationContext returns a new Context that is not kept. The
                    // lasting effect of this block is therefore Locale.setDefault, which changes
                    // the process default locale to English.
                    if(!lang_b) {
                        val locale = Locale("en")
                        Locale.setDefault(locale)
                        val config = Configuration()
                        config.setLocale(locale)
                        createConfigurationContext(config)
                    }
                    findViewById<FrameLayout>(R.id.mapFrame).visibility = View.VISIBLE
                    val fragmentTransaction: FragmentTransaction = supportFragmentManager.beginTransaction()
                    // replace removes any fragment already in mapFrame, so each tap on this item
                    // creates a fresh MapFragment. commit applies the change asynchronously.
                    fragmentTransaction.replace(R.id.mapFrame, MapFragment())
                    fragmentTransaction.commit()
                }

            }
            // Returning true for every id, unmatched ones included, marks the tapped item as
            // selected.
            return@setOnNavigationItemSelectedListener true
        }
    }
}

/**
 * A top-level constant used as the tag for all the Log calls in MainActivity.
 */
const val TAG : String = "MainActivity"
