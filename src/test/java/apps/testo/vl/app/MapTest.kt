/*
 * Checks the Points tab: its map and marker, the bottom sheet that a marker tap opens, the sheet's
 * call and route buttons, and how the opening-hours line follows the clock and the device
 * language. Most tests start the app through openPoints, then reach the GoogleMap through
 * getMapAsync and the map's view, whose children are the ImageViews that addMarker adds, one per
 * marker; a click on a child goes to the app's marker click listener. The clock is steered by
 * replacing the default TimeZone, and restoreTimeZone puts it back after each test.
 */
package apps.testo.vl.app

import android.Manifest
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import apps.testo.vl.app.feature.main.MainActivity
import apps.testo.vl.app.feature.map.BottomSheetView
import apps.testo.vl.app.models.PointModel
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class MapTest {

    /**
     * The point that the camera is expected to rest on at zoom 15; the sheet's latitude and the
     * route URI are checked against the same coordinates.
     */
    private val home = LatLng(43.124599, 131.906134)
    /**
     * Read when the test instance is created, before any timeOfDay call changes the default zone.
     */
    private val zone = TimeZone.getDefault()
    private lateinit var activity: MainActivity
    private lateinit var map: GoogleMap
    private lateinit var mapView: ViewGroup

    /**
     * Runs after every test, so a zone set by timeOfDay does not leak into later tests in the same
     * JVM.
     */
    @After
    fun restoreTimeZone() = TimeZone.setDefault(zone)

    /** Makes the clock read [hour]:[minute] (and 30 seconds) by choosing the default time zone. */
    private fun timeOfDay(hour: Int, minute: Int) {
        // Offset is the wanted millis of the day minus the current UTC millis of the day, so UTC
        // plus offset lands on hour:minute:30. Example: at 09:00:00 UTC (32,400,000 ms),
        // timeOfDay(12, 0) gives 43,200,000 + 30,000 − 32,400,000 = 10,830,000 ms. The 30 seconds
        // keep the minute from rolling over while a test runs.
        val offset = (hour * 60 + minute) * 60_000L + 30_000L - System.currentTimeMillis() % 86_400_000L
        TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "test"))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the app with location granted and taps the Points tab. */
    private fun openPoints(lang: String) {
        // Granted before the activity starts, so start-up finds location allowed; the first test
        // expects the my-location layer and button to be on.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        activity = startApp(lang)
        activity.tab(R.id.pointItem)
        // The map sits in a fragment inside mapFrame, and the SupportMapFragment is in that
        // fragment's child manager, not the activity's.
        val mapFragment = activity.supportFragmentManager.findFragmentById(R.id.mapFrame)!!
        val supportMap = mapFragment.childFragmentManager.findFragmentById(R.id.mapView) as SupportMapFragment
        // The view exists by now, so SupportMapFragment calls back at once and map is set before
        // openPoints returns.
        supportMap.getMapAsync { map = it }
        mapView = supportMap.requireView() as ViewGroup
    }

    /** Pans the camera away, then taps the marker, and returns the sheet that opened. */
    private fun tapMarker(): BottomSheetView {
        // Moving the camera away first shows that the tap itself brings the camera to the point.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(0.0, 0.0), 3f))
        // Child 0 is the only marker's icon; idle lets the sheet's fragment transaction commit
        // before it is looked up by tag.
        mapView.getChildAt(0).performClick()
        idle()
        return activity.supportFragmentManager.findFragmentByTag("BottomSheetView") as BottomSheetView
    }

    private fun assertCameraOn(target: LatLng) {
        // camera stays null until something moves it, hence the !!.
        assertEquals(target, map.camera!!.target)
        assertEquals(15f, map.camera!!.zoom)
    }

    private fun BottomSheetView.text(id: Int) = requireView().findViewById<TextView>(id)

    @Test
    fun pointsTabShowsTheMarkerAndTheHomePoint() {
        openPoints("ru")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mapFrame).visibility)
        assertTrue(map.isMyLocationEnabled && map.uiSettings.isMyLocationButtonEnabled)
        assertEquals(1, mapView.childCount)
        val icon = ((mapView.getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap
        assertEquals(100, icon.width)
        assertEquals(100, icon.height)
        assertCameraOn(home)
    }

    @Test
    fun tappingTheMarkerMovesToThePointAndOpensItsSheet() {
        openPoints("ru")
        val sheet = tapMarker()
        assertCameraOn(home)
        assertTrue(sheet.dialog!!.isShowing)
        assertEquals(home.latitude, sheet.currentPointModel!!.lat, 0.0)
    }

    @Test
    fun sheetShowsThePointInTheDeviceLanguage() {
        timeOfDay(12, 0)
        for ((lang, address, hours) in listOf(
            Triple("ru", "Ул. Примерная, 1", "Открыто до 24:00"),
            Triple("en", "1, Primernaya str.", "Open until 24:00 pm")
        )) {
            openPoints(lang)
            val sheet = tapMarker()
            assertEquals(address, sheet.text(R.id.addressItem).text)
            assertTrue(sheet.text(R.id.fullAddressItem).text.startsWith("$address ("))
            assertEquals(hours, sheet.text(R.id.workTimeItem).text)
        }
    }

    /** Opens the point's sheet, taps its [button], and returns the activity that the tap started. */
    private fun startedBy(button: Int): Intent? {
        openPoints("ru")
        tapMarker().requireView().findViewById<View>(button).performClick()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun callButtonDialsThePoint() {
        val dial = startedBy(R.id.callBtn)!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+70000000000", dial.dataString)
    }

    @Test
    fun routeButtonNavigatesInGoogleMaps() {
        val route = startedBy(R.id.routeBtn)!!
        assertEquals(Intent.ACTION_VIEW, route.action)
        assertEquals("google.navigation:q=43.124599,131.906134", route.dataString)
        assertEquals("com.google.android.apps.maps", route.`package`)
    }

    @Test
    fun routeButtonWithoutGoogleMapsDoesNotCrash() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertNull(startedBy(R.id.routeBtn))
    }

    @Test
    fun closingTheSheetPutsTheMarkersBackAndTheCameraHome() {
        openPoints("ru")
        val sheet = tapMarker()
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(0.0, 0.0), 3f))
        sheet.dismiss()
        idle()
        // addMarker only appends views, so two children mean one more marker was added once the
        // sheet closed.
        assertEquals(2, mapView.childCount)
        assertCameraOn(home)
    }

    @Test
    fun openingHoursFollowTheClock() {
        // No map is needed here: each sheet is built by hand from a PointModel.
        activity = startApp("ru")
        val green = ContextCompat.getColor(activity, R.color.colorGreen)
        val red = ContextCompat.getColor(activity, R.color.colorRed)
        // workEnd in minutes since midnight, the time of day, and whether the point is open then
        val cases = listOf(
            listOf(1290, "21:30", 21, 30, true), // a part-hour end counts up to its minute
            listOf(1290, "21:30", 21, 31, false),
            listOf(1320, "22:00", 21, 59, true), // a whole-hour end is open through the hour before
            listOf(1320, "22:00", 22, 0, false),
            listOf(1290, "21:30", 6, 59, false) // before the start hour
        )
        for ((lang, open, closed) in listOf(
            Triple("ru", "Открыто до %s", "Закрыто до 07:00"),
            Triple("en", "Open until %s pm", "Closed until 07:00 am")
        )) for ((end, endText, hour, minute, isOpen) in cases) {
            // Set for every case, because the sheet's texts follow the default locale while the
            // activity stays the one started in Russian.
            Locale.setDefault(Locale(lang))
            // Casts are needed because each case row is a List<Any>. Example: end 1290 = 21 × 60 +
            // 30, so 21:30:30 is open and 21:31:30 is closed; at 06:59 the start of 420 (07:00)
            // has not been reached.
            timeOfDay(hour as Int, minute as Int)
            val sheet = BottomSheetView()
            sheet.currentPointModel = PointModel(1.0, 2.0, "a", address = "b", workStart = 420, workStartString = "07:00",
                workEnd = end as Int, workEndString = endText as String, phone = "tel:1")
            sheet.show(activity.supportFragmentManager, null)
            idle()
            val workTime = sheet.text(R.id.workTimeItem)
            val case = "$lang, end $endText at $hour:$minute"
            // The message names the failing case, since all ten combinations run inside one test.
            assertEquals(case, if (isOpen == true) open.format(endText) else closed, workTime.text)
            assertEquals(case, if (isOpen == true) green else red, workTime.currentTextColor)
            // Dismissed so that the next case's sheet is not shown on top of this one.
            sheet.dismiss()
        }
    }
}
