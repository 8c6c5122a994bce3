/*
 * When osmdroid opens the window, onOpen copies the overlay's title into tvTitle. A null item, or
 * one that is not an OverlayWithIW, returns early and leaves the view unchanged.
 */
package welratec.widget.map

import android.widget.TextView
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.OverlayWithIW
import org.osmdroid.views.overlay.infowindow.InfoWindow
import welratec.btrackparent.R

/**
 * Info window that shows the marker's title in the layout's tvTitle.
 */
class OsmSimpleInfoWindow(layoutResId: Int, mapView: MapView?) : InfoWindow(layoutResId, mapView) {

    override fun onOpen(item: Any?) {
        val overlay = item as? OverlayWithIW ?: return
        mView.findViewById<TextView>(R.id.tvTitle).text = overlay.title
    }

    override fun onClose() {}
}
