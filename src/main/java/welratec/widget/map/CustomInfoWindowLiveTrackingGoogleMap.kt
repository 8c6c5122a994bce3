/*
 * Supplies one shared, pre-inflated tooltip view to Google Maps for tracking markers. init
 * inflates lay_map_tooltip once and caches its child views. getInfoWindow then picks a filler by
 * the marker's title and returns the same view every time. The start title gets source data, the
 * end title gets destination data, and any other title except current location gets stoppage data.
 * Since the fillers write into one view, each sets the visibility, text size and colours that the
 * others change.
 */
package welratec.widget.map

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

import welratec.btrackparent.R
import welratec.extra.DateUtility
import welratec.model.TrackingItem

class CustomInfoWindowLiveTrackingGoogleMap(private val context: Context) : GoogleMap.InfoWindowAdapter {
    private val infoWindow: View
    private val panelTooltipData: ViewGroup
    private val tooltipTail: AppCompatTextView
    private val tvTitle: AppCompatTextView
    private val tvArrival: AppCompatTextView
    private val tvDeparture: AppCompatTextView
    private val tvDuration: AppCompatTextView
    private val tvDurationLabel: AppCompatTextView

    /**
     * Returns the whole window frame and never null, so Google Maps uses this view as it is. With
     * a null tag or a current-location title no filler runs, and the view is returned with the
     * last marker's data still in it.
     */
    override fun getInfoWindow(marker: Marker): View? {
        val tag: Any? = marker.tag
        if (tag != null) {
            if (marker.getTitle().equals(context.getString(R.string.start), ignoreCase = true)) {
                setToolTipSourceData(tag as TrackingItem.Source)
            } else if (marker.getTitle().equals(context.getString(R.string.end), ignoreCase = true)) {
                setToolTipDestinationData(tag as TrackingItem.Destination)
            }
            // Start and end titles fail this check, so only other titles reach the stop filler.
            // Titles are compared ignoring case, and the tag must be a Stoppages for the cast to
            // succeed.
            if (!marker.getTitle().equals(context.getString(R.string.start), ignoreCase = true) &&
                !marker.getTitle().equals(context.getString(R.string.end), ignoreCase = true) &&
                !marker.getTitle().equals(context.getString(R.string.current_location), ignoreCase = true)
            ) {
                setToolTipData(tag as TrackingItem.Stoppages)
            }
        }
        return infoWindow
    }

    /**
     * Restores the visible duration views and the 25sp title that the start and end fillers
     * change. The colours come from an exact, case-sensitive match of stoppageType against the
     * unauthorized, authorized and missed strings; anything else gets the your_point colours.
     */
    private fun setToolTipData(stoppages: TrackingItem.Stoppages) {
        tvDuration.setVisibility(View.VISIBLE)
        tvDurationLabel.setVisibility(View.VISIBLE)
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25f)
        // A history stop adds the delayed-update note on a second line without brackets.
        val title = if (stoppages.isHistoryStoppage)
            stoppages.stoppageType + "\n" + context.getString(R.string.data_delayed_updated) else stoppages.stoppageType

        if (stoppages.stoppageType == context.getString(R.string.unauthorized)) {
            tvTitle.setBackgroundResource(R.color.unauthorised)
            panelTooltipData.setBackgroundResource(R.color.unauthorised_data)
            tooltipTail.setTextColor(ContextCompat.getColor(context, R.color.unauthorised_data))
        } else if (stoppages.stoppageType == context.getString(R.string.authorized)) {
            tvTitle.setBackgroundResource(R.color.visited)
            panelTooltipData.setBackgroundResource(R.color.visited_data)
            tooltipTail.setTextColor(ContextCompat.getColor(context, R.color.visited_data))
        } else if (stoppages.stoppageType == context.getString(R.string.missed)) {
            tvTitle.setBackgroundResource(R.color.missed)
            panelTooltipData.setBackgroundResource(R.color.missed_data)
            tooltipTail.setTextColor(ContextCompat.getColor(context, R.color.missed_data))
        } else {
            tvTitle.setBackgroundResource(R.color.your_point)
            panelTooltipData.setBackgroundResource(R.color.your_point_data)
            tooltipTail.setTextColor(ContextCompat.getColor(context, R.color.your_point_data))
        }
        tvArrival.setText(stoppages.arrival)
        tvDeparture.setText(stoppages.departure)
        tvDuration.setText(stoppages.duration)
        tvTitle.setText(title)
    }

    /**
     * Start marker: there is no arrival, so -- is shown, and departure is formatted as hh:mm a.
     * The duration views are hidden but keep their space.
     */
    private fun setToolTipSourceData(source: TrackingItem.Source) {
        tvTitle.setBackgroundResource(R.color.start_tooltip)
        panelTooltipData.setBackgroundResource(R.color.start_data)
        tooltipTail.setTextColor(ContextCompat.getColor(context, R.color.start_data))
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        tvArrival.setText("--")
        tvDeparture.setText(DateUtility.getFormatDate("hh:mm a", source.departureTime))
        tvDuration.setVisibility(View.INVISIBLE)
        tvDurationLabel.setVisibility(View.INVISIBLE)
        // The delayed-update note is bracketed here, unlike the stop title.
        val location = if (source.isHistoryStoppage)
            source.location + "\n(" + context.getString(R.string.data_delayed_updated) + ")" else source.location
        tvTitle.setText(location)
    }

    /**
     * End marker: the reverse of the start filler, with arrival formatted, departure shown as --,
     * and the same start colours.
     */
    private fun setToolTipDestinationData(destination: TrackingItem.Destination) {
        tvTitle.setBackgroundResource(R.color.start_tooltip)
        panelTooltipData.setBackgroundResource(R.color.start_data)
        tooltipTail.setTextColor(ContextCompat.getColor(context, R.color.start_data))
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        tvArrival.setText(DateUtility.getFormatDate("hh:mm a", destination.arrivalTime))
        tvDeparture.setText("--")
        tvDuration.setVisibility(View.INVISIBLE)
        tvDurationLabel.setVisibility(View.INVISIBLE)
        val location = if (destination.isHistoryStoppage)
            destination.location + "\n(" + context.getString(R.string.data_delayed_updated) + ")" else destination.location
        tvTitle.setText(location)
    }

    /**
     * Google Maps only asks for contents when getInfoWindow returns null, which it never does
     * here.
     */
    override fun getInfoContents(marker: Marker): View? {
        return null
    }

    init {
        // Inflated once per adapter with no parent, so every marker's window reuses this view and
        // its children.
        infoWindow = LayoutInflater.from(context).inflate(R.layout.lay_map_tooltip, null)
        panelTooltipData = infoWindow.findViewById(R.id.panelTooltipData)
        tooltipTail = infoWindow.findViewById(R.id.tooltipTail)
        tvTitle = infoWindow.findViewById(com.welratec.btrackparent.R.id.tvTitle)
        tvArrival = infoWindow.findViewById(R.id.tvArrival)
        tvDeparture = infoWindow.findViewById(R.id.tvDeparture)
        tvDuration = infoWindow.findViewById(R.id.tvDuration)
        tvDurationLabel = infoWindow.findViewById(R.id.tvDurationLabel)
    }
}
