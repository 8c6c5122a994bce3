/*
 * Fills a tooltip-style osmdroid info window for tracking markers. The superclass constructor
 * inflates layoutResId into mView, and the init block looks up the title, time, duration and tail
 * views inside it once; onOpen then rewrites those same views each time the window opens. onOpen
 * picks a filler from the marker's title: the start title gets source data, the end title gets
 * destination data, and any other title except current location gets stoppage data. Because all
 * three fillers share the views, each one sets the visibility, text size and colours that the
 * others change.
 */
package welratec.widget.map

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.welratec.btrackparent.R

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.infowindow.InfoWindow

import welratec.extra.DateUtility
import welratec.model.TrackingItem

/**
 * context resolves the title, stoppage-type and label strings and the colours on every fill.
 */
class CustomInfoLiveTrackingWindowOsmMap(
    private val context: Context,
    layoutResId: Int,
    mapView: MapView?
) : InfoWindow(layoutResId, mapView) {
    private val tvTitle: AppCompatTextView
    private val tvArrival: AppCompatTextView
    private val tvDeparture: AppCompatTextView
    private val tvDuration: AppCompatTextView
    private val tvDurationLabel: AppCompatTextView
    /**
     * The tail's text colour, not its background, is set to match the data panel colour.
     */
    private val tooltipTail: AppCompatTextView
    private val panelTooltipData: ViewGroup

    /**
     * Fills the window for an ordinary stop. It turns the duration views back on and sets a 25sp
     * title, because the start and end fillers hide those views and shrink the title to 15sp. The
     * colour pair comes from an exact, case-sensitive match of stoppageType against the
     * unauthorized, authorized and missed strings. Any other value falls through to the your_point
     * colours.
     */
    private fun setToolTipData(stoppages: TrackingItem.Stoppages) {
        tvDuration.setVisibility(View.VISIBLE)
        tvDurationLabel.setVisibility(View.VISIBLE)
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25f)
        // For a history stop, the delayed-update note goes on a second line with no brackets. For
        // example, a type of Missed becomes Missed, then a line break, then the note.
        val title = if (stoppages.isHistoryStoppage)
            stoppages.stoppageType + "\n" + context.getString(welratec.btrackparent.R.string.data_delayed_updated) else stoppages.stoppageType
        if (stoppages.stoppageType == context.getString(welratec.btrackparent.R.string.unauthorized)) {
            tvTitle.setBackgroundResource(welratec.btrackparent.R.color.unauthorised)
            panelTooltipData.setBackgroundResource(welratec.btrackparent.R.color.unauthorised_data)
            tooltipTail.setTextColor(
                ContextCompat.getColor(
                    context,
                    welratec.btrackparent.R.color.unauthorised_data
                )
            )
        } else if (stoppages.stoppageType == context.getString(welratec.btrackparent.R.string.authorized)) {
            tvTitle.setBackgroundResource(welratec.btrackparent.R.color.visited)
            panelTooltipData.setBackgroundResource(welratec.btrackparent.R.color.visited_data)
            tooltipTail.setTextColor(
                ContextCompat.getColor(
                    context,
                    welratec.btrackparent.R.color.visited_data
                )
            )
        } else if (stoppages.stoppageType == context.getString(welratec.btrackparent.R.string.missed)) {
            tvTitle.setBackgroundResource(welratec.btrackparent.R.color.missed)
            panelTooltipData.setBackgroundResource(welratec.btrackparent.R.color.missed_data)
            tooltipTail.setTextColor(
                ContextCompat.getColor(
                    context,
                    welratec.btrackparent.R.color.missed_data
                )
            )
        } else {
            tvTitle.setBackgroundResource(welratec.btrackparent.R.color.your_point)
            panelTooltipData.setBackgroundResource(welratec.btrackparent.R.color.your_point_data)
            tooltipTail.setTextColor(
                ContextCompat.getColor(
                    context,
                    welratec.btrackparent.R.color.your_point_data
                )
            )
        }
        // Arrival, departure and duration are shown as the strings already held on the stop, with
        // no formatting here.
        tvArrival.setText(stoppages.arrival)
        tvDeparture.setText(stoppages.departure)
        tvDuration.setText(stoppages.duration)
        tvTitle.setText(title)
    }

    /**
     * Fills the window for the start marker. There is no arrival, so it shows --, and departure is
     * departureTime formatted with the hh:mm a pattern.
     */
    private fun setToolTipSourceData(source: TrackingItem.Source) {
        tvTitle.setBackgroundResource(welratec.btrackparent.R.color.start_tooltip)
        panelTooltipData.setBackgroundResource(welratec.btrackparent.R.color.start_data)
        tooltipTail.setTextColor(ContextCompat.getColor(context, welratec.btrackparent.R.color.start_data))
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        tvArrival.setText("--")
        tvDeparture.setText(DateUtility.getFormatDate("hh:mm a", source.departureTime))
        // INVISIBLE rather than GONE keeps the duration row's space, so the window has the same
        // size as for a stop.
        tvDuration.setVisibility(View.INVISIBLE)
        tvDurationLabel.setVisibility(View.INVISIBLE)
        // Unlike the stop title, the delayed-update note here is wrapped in brackets on its own
        // line below the location.
        var location = if (source.isHistoryStoppage)
            source.location + "\n(" + context.getString(welratec.btrackparent.R.string.data_delayed_updated) + ")" else source.location
        tvTitle.setText(location)
    }

    /**
     * Mirrors the start filler with the times swapped: arrival is formatted and departure shows
     * --. Start and end share the start_tooltip and start_data colours.
     */
    private fun setToolTipDestinationData(destination: TrackingItem.Destination) {
        tvTitle.setBackgroundResource(welratec.btrackparent.R.color.start_tooltip)
        panelTooltipData.setBackgroundResource(welratec.btrackparent.R.color.start_data)
        tooltipTail.setTextColor(ContextCompat.getColor(context, welratec.btrackparent.R.color.start_data))
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        tvArrival.setText(DateUtility.getFormatDate("hh:mm a", destination.arrivalTime))
        tvDeparture.setText("--")
        tvDuration.setVisibility(View.INVISIBLE)
        tvDurationLabel.setVisibility(View.INVISIBLE)
        val location = if (destination.isHistoryStoppage)
            destination.location + "\n(" + context.getString(welratec.btrackparent.R.string.data_delayed_updated) + ")" else destination.location
        tvTitle.setText(location)
    }

    /**
     * A null item returns at once. A marker with no tag changes nothing, and a current-location
     * marker matches no branch, so in both cases the views keep whatever the previous open wrote.
     * Titles are compared ignoring case, so a title that differs from the start string only in
     * case still picks the source filler.
     */
    override fun onOpen(item: Any?) {
        val marker: OsmMarker = item as OsmMarker? ?: return
        val tag = marker.tag
        if (tag != null) {
            if (marker.title
                    .equals(context.getString(welratec.btrackparent.R.string.start), ignoreCase = true)
            )
                setToolTipSourceData(tag as TrackingItem.Source) else if (marker.title
                    .equals(context.getString(welratec.btrackparent.R.string.end), ignoreCase = true)
            )
                setToolTipDestinationData(tag as TrackingItem.Destination)
            // This check is separate from the start/end branch above. A start or end title fails
            // it, so only other titles reach the stop filler, and their tag must be a Stoppages
            // for the cast to succeed.
            if (!marker.title
                    .equals(context.getString(welratec.btrackparent.R.string.start), ignoreCase = true) &&
                !marker.title
                    .equals(context.getString(welratec.btrackparent.R.string.end), ignoreCase = true) &&
                !marker.title.equals(
                    context.getString(welratec.btrackparent.R.string.current_location),
                    ignoreCase = true
                )
            ) setToolTipData(tag as TrackingItem.Stoppages)
        }
    }

    /**
     * Nothing is cleared on close; the next onOpen overwrites the fields it needs.
     */
    override fun onClose() {}

    /**
     * Runs after the InfoWindow constructor has inflated mView, so the lookups search that layout.
     */
    init {
        tvTitle = mView!!.findViewById(R.id.tvTitle)
        tvArrival = mView!!.findViewById(welratec.btrackparent.R.id.tvArrival)
        tvDeparture = mView!!.findViewById(welratec.btrackparent.R.id.tvDeparture)
        tvDuration = mView!!.findViewById(welratec.btrackparent.R.id.tvDuration)
        tvDurationLabel = mView!!.findViewById(welratec.btrackparent.R.id.tvDurationLabel)
        tooltipTail = mView!!.findViewById(welratec.btrackparent.R.id.tooltipTail)
        panelTooltipData = mView!!.findViewById(welratec.btrackparent.R.id.panelTooltipData)
    }
}
