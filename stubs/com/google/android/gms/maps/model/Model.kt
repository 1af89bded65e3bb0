// Stand-in for the Google Maps model classes that the app builds its markers from.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

/**
 * Unlike the real LatLng, neither clamps latitude to ±90 nor wraps longitude into −180..180.
 */
data class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds {
    class Builder {
        val points = mutableListOf<LatLng>()

        fun include(point: LatLng) = apply { points += point }
    }
}

class BitmapDescriptor internal constructor(val bitmap: Bitmap)

object BitmapDescriptorFactory {
    fun fromBitmap(image: Bitmap) = BitmapDescriptor(image)
}

class Marker internal constructor(val position: LatLng)

class MarkerOptions {
    var position: LatLng? = null
        private set
    var icon: BitmapDescriptor? = null
        private set
    var anchorU = 0.5f
        private set
    var anchorV = 1f
        private set
    var isFlat = false
        private set
    var title: String? = null
        private set
    var snippet: String? = null
        private set

    fun position(latLng: LatLng) = apply { position = latLng }
    fun icon(descriptor: BitmapDescriptor?) = apply { icon = descriptor }
    fun anchor(u: Float, v: Float) = apply { anchorU = u; anchorV = v }
    fun flat(flat: Boolean) = apply { isFlat = flat }
    fun title(title: String?) = apply { this.title = title }
    fun snippet(snippet: String?) = apply { this.snippet = snippet }
}
