/*
 * Holds one map location with its address, phone and working hours, and builds the Google Maps
 * marker options that show it on a map.
 */
package apps.testo.vl.app.models

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.core.content.ContextCompat
import apps.testo.vl.app.R
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

/**
 * The weekend start and end values and their strings default to null, so a point can be created
 * without weekend hours; the weekday hours are always required.
 */
data class PointModel (
        val lat: Double,
        val lon: Double,
        val shortAddress: String,
        val address: String,
        val workStart: Int,
        val workStartString: String,
        val workEnd: Int,
        val workEndString: String,
        val workStartWeekend: Int? = null,
        val workStartWeekendString: String? = null,
        val workEndWeekend: Int? = null,
        val workEndWeekendString: String? = null,
        val phone: String
)
{

    /**
     * The ic_map_point drawable must be a BitmapDrawable or the cast throws; it is scaled to 100
     * by 100 pixels without filtering on each call, anchored at its centre over the coordinate,
     * and drawn flat against the map.
     */
    fun toMarker(activity: Activity) = MarkerOptions()
            .position(LatLng(lat, lon))
            .icon(
                    BitmapDescriptorFactory.fromBitmap(
                            Bitmap.createScaledBitmap(
                                    (ContextCompat.getDrawable(
                                            activity,
                                            R.drawable.ic_map_point
                                    ) as BitmapDrawable).bitmap, 100, 100, false
                            )
                    )
            )
            .anchor(.5f, .5f)
            .flat(true)
            .title("")
            .snippet("")
}
