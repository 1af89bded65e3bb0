/*
 * Displays a Google map with markers for a fixed list of points and opens BottomSheetView for the
 * point whose marker is tapped. Point texts come from a Russian or English list chosen by the
 * device language, while the coordinates are shared. Once the map is ready, it enables the
 * my-location layer, places the markers and centers on the home coordinates. Closing the sheet
 * runs the same placement and centering again.
 */
package apps.testo.vl.app.feature.map

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import apps.testo.vl.app.R
import apps.testo.vl.app.models.PointModel

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

import java.util.Locale

class MapFragment: Fragment(R.layout.fragment_map) {

    /**
     * A single sheet instance, created in onViewCreated and reused for every marker tap; its close
     * listener is bound to the current map.
     */
    private lateinit var bottomSheet: BottomSheetView

    private var lang = "ru"
    private var lang_b = true
    /**
     * Home coordinates: the position of the listed point and the fixed camera center used by
     * showCurrentLocation.
     */
    private val homeLat = 43.124599
    private val homeLong = 131.906134
    /**
     * Must hold the same points as pointListEn with identical coordinates, because the list for
     * the current language is searched for the tapped marker.
     */
    private val pointList = mutableListOf(
        PointModel(
            homeLat, homeLong,
            "Ул. Примерная, 1",
            address = "Ул. Примерная, 1 (Напротив парка)",
            workStart = 420,
            workStartString = "07:00",
            workEnd = 1440,
            workEndString = "24:00",
            phone = "tel:+70000000000"
        )
    )

    private val pointListEn = mutableListOf(
        PointModel(
            homeLat, homeLong,
            "1, Primernaya str.",
            address = "1, Primernaya str. (Across the street from the park)",
            workStart = 420,
            workStartString = "07:00",
            workEnd = 1440,
            workEndString = "24:00",
            phone = "tel:+70000000000"
        )
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        lang_b = Locale.getDefault().language == lang

        bottomSheet = BottomSheetView()

        // The layout must contain a SupportMapFragment with id mapView, or this cast fails.
        val mapFragment = childFragmentManager.findFragmentById(R.id.mapView) as SupportMapFragment
        mapFragment.getMapAsync { map ->
            map.uiSettings?.isMyLocationButtonEnabled = true
            // Enabling the my-location layer requires location permission to be granted by the
            // time the map is ready.
            map.isMyLocationEnabled = true

            bottomSheet.onCloseListener = {
                showCurrentLocation(map)
            }

            showCurrentLocation(map)

            map.setOnMarkerClickListener { currentMarker ->
                if (lang_b) {
                    // Markers are matched to points by latitude alone, using exact Double
                    // equality, so the first point with that latitude wins.
                    pointList.find { it.lat == currentMarker.position.latitude  }
                        ?.let { pointModel ->
                            map.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    LatLng(pointModel.lat, pointModel.lon),
                                    15F
                                )
                            )
                            showBottomSheetMenu(pointModel)
                        }
                } else {
                    pointListEn.find { it.lat == currentMarker.position.latitude  }
                        ?.let { pointModel ->
                            map.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    LatLng(pointModel.lat, pointModel.lon),
                                    15F
                                )
                            )
                            showBottomSheetMenu(pointModel)
                        }
                }
                // Returning true consumes the tap, so the map's default marker handling does not
                // run and the camera moves only through the animation above.
                true
            }
        }

    }

    fun showCurrentLocation(map: GoogleMap) {
        val builder = LatLngBounds.Builder()
        if (lang_b) {
            pointList.map {
                builder.include(LatLng(it.lat, it.lon))
                it.toMarker(requireActivity())
            }.forEach {
                map.addMarker(it)
            }
        } else {
            pointListEn.map {
                builder.include(LatLng(it.lat, it.lon))
                it.toMarker(requireActivity())
            }.forEach {
                map.addMarker(it)
            }
        }
        // The camera always returns to the home coordinates at zoom 15, whatever points were
        // added.
        map.moveCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(
                    homeLat,
                    homeLong
                ), 15F
            )
        )
    }
    private fun showBottomSheetMenu(pointModel: PointModel) {
        bottomSheet.apply {
            // Set before show so that the sheet's onViewCreated reads the tapped point.
            currentPointModel = pointModel
            show(this@MapFragment.requireFragmentManager(), "BottomSheetView")
        }
    }

}
