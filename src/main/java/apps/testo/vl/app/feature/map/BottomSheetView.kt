/*
 * Shows a bottom sheet for one map point with its short and full address, whether it is open now,
 * and buttons to dial its phone or start navigation. The caller sets currentPointModel before
 * showing the sheet. onCreateView picks a Russian or English layout from the device language,
 * onViewCreated fills it from the model and wires the buttons, and onDestroy fires
 * onCloseListener.
 */
package apps.testo.vl.app.feature.map

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import apps.testo.vl.app.R
import apps.testo.vl.app.models.PointModel

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import java.util.Calendar
import java.util.Locale

class BottomSheetView: BottomSheetDialogFragment() {

    /**
     * Point shown by the sheet; it is read in onViewCreated and again on each button tap, so it
     * must be set before show().
     */
    var currentPointModel: PointModel? = null
    /**
     * Invoked from onDestroy, so it runs whenever this fragment is destroyed.
     */
    var onCloseListener: (() -> Unit)? = null
    private var lang = "ru"
    /**
     * True when the device language equals lang; it selects the layout and the status texts.
     */
    private var lang_b = true

    override fun onStart() {
        super.onStart()
        // A zero dim amount with FLAG_DIM_BEHIND still set leaves the content behind the sheet
        // undarkened; dialog and window are assumed to exist once the fragment has started.
        val window = dialog!!.window
        val params = window!!.attributes
        params.dimAmount = 0.0f
        params.flags = params.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
        window.attributes = params
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Both layouts must define every view ID that onViewCreated looks up, since it uses them
        // whichever layout was inflated.
        lang_b = Locale.getDefault().language == lang
        return if (lang_b) {
            inflater.inflate(R.layout.item_bottom_sheet, container, false)
        } else {
            inflater.inflate(R.layout.item_bottom_sheet_en, container, false)
        }
    }

    override fun onDestroy() {
        onCloseListener?.invoke()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        lang_b = Locale.getDefault().language == lang


        requireView().findViewById<TextView>(R.id.addressItem).text = currentPointModel?.shortAddress
        currentPointModel?.apply {
            // Times are minutes since midnight: workStart 420 gives hour 7, and workEnd 1440 gives
            // hour 24 with 0 minutes, so the whole-hour branch applies and the point shows as open
            // from 07:00 through 23:59.
            val c = Calendar.getInstance()
            val minutes = c.get(Calendar.MINUTE)
            val hour = c.get(Calendar.HOUR_OF_DAY)
            val hourWorkStart = workStart / 60
            val hourWorkEnd = workEnd / 60
            val minuteWorkEnds = workEnd % 60
            // A closing time with minutes, such as 1290 (21:30), keeps hour 21 open up to and
            // including minute 30, so 21:20 shows open in green and 21:40 shows closed in red.
            if (minuteWorkEnds > 0) {
                // the closing minute only matters within the closing hour
                if (hour in hourWorkStart..hourWorkEnd && (hour < hourWorkEnd || minutes <= minuteWorkEnds)) {
                    if (lang_b) {
                        requireView().findViewById<TextView>(R.id.workTimeItem).text = "Открыто до $workEndString"
                    } else {
                        requireView().findViewById<TextView>(R.id.workTimeItem).text = "Open until $workEndString pm"
                    }
                    requireView().findViewById<TextView>(R.id.workTimeItem).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorGreen))
                } else {
                    if (lang_b) {
                        requireView().findViewById<TextView>(R.id.workTimeItem).text = "Закрыто до $workStartString"
                    } else {
                        requireView().findViewById<TextView>(R.id.workTimeItem).text = "Closed until $workStartString am"
                    }
                    requireView().findViewById<TextView>(R.id.workTimeItem).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorRed))
                }
            } else {
                // With a whole-hour closing time the closing hour itself counts as closed, so a
                // 24:00 close allows hours 7 to 23.
                if (hour in hourWorkStart..(hourWorkEnd - 1)) {
                    if (lang_b) {
                        requireView().findViewById<TextView>(R.id.workTimeItem).text = "Открыто до $workEndString"
                    } else {
                        requireView().findViewById<TextView>(R.id.workTimeItem).text = "Open until $workEndString pm"
                    }
                    requireView().findViewById<TextView>(R.id.workTimeItem).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorGreen))
                } else {
                    if (lang_b) {
                        requireView().findViewById<TextView>(R.id.workTimeItem).text = "Закрыто до $workStartString"
                    } else {
                        requireView().findViewById<TextView>(R.id.workTimeItem).text = "Closed until $workStartString am"
                    }
                    requireView().findViewById<TextView>(R.id.workTimeItem).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorRed))
                }
            }
        }
        requireView().findViewById<TextView>(R.id.fullAddressItem).text = currentPointModel?.address

        // ACTION_DIAL only opens the dialer with the number filled in; phone is expected to
        // already be a tel: URI, as the points in MapFragment are.
        requireView().findViewById<ImageView>(R.id.callBtn).setOnClickListener {
            val callIntent = Intent(Intent.ACTION_DIAL)
            callIntent.data = Uri.parse("${currentPointModel?.phone}")
            startActivity(callIntent)
        }


        // The navigation URI is pinned to the Google Maps app. Without that app, startActivity
        // throws ActivityNotFoundException, which is only logged, so the tap does nothing visible.
        requireView().findViewById<ImageView>(R.id.routeBtn).setOnClickListener {
            val gmmIntentUri = Uri.parse("google.navigation:q=${currentPointModel?.lat},${currentPointModel?.lon}")
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            mapIntent.setPackage("com.google.android.apps.maps")
            try {
                startActivity(mapIntent)
            } catch (e: ActivityNotFoundException) {
                Log.e("BottomSheetView", "ERROR no app for ${gmmIntentUri}")
            }
        }
    }

}
