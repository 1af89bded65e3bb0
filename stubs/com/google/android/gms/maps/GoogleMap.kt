// Stand-in for Google Maps, whose renderer and Play services can't run here: the map is a plain
// view that shows each marker as its icon, passes a click on it to the marker click listener, and
// keeps the camera's target and zoom.
package com.google.android.gms.maps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

fun interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap)
}

class SupportMapFragment : Fragment() {
    private var map: GoogleMap? = null
    private val callbacks = mutableListOf<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).also { map = GoogleMap(it) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        callbacks.forEach { it.onMapReady(map!!) }
        callbacks.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        map = null
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        map?.let { callback.onMapReady(it) } ?: callbacks.add(callback)
    }
}

class UiSettings {
    var isMyLocationButtonEnabled = false
}

class CameraUpdate internal constructor(val target: LatLng, val zoom: Float)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}

class GoogleMap internal constructor(private val view: ViewGroup) {
    val uiSettings = UiSettings()
    var isMyLocationEnabled = false
    var camera: CameraUpdate? = null
        private set
    private var onMarkerClickListener: OnMarkerClickListener? = null

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        onMarkerClickListener = listener
    }

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(options.position!!)
        view.addView(ImageView(view.context).apply {
            setImageBitmap(options.icon?.bitmap)
            // The listener's Boolean result is ignored here; the real map, on false, centres the
            // camera on the marker and opens its info window.
            setOnClickListener { onMarkerClickListener?.onMarkerClick(marker) }
        })
        return marker
    }

    fun moveCamera(update: CameraUpdate) {
        camera = update
    }

    /**
     * Moves at once, unlike the real animateCamera, which moves the camera over time.
     */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)
}
