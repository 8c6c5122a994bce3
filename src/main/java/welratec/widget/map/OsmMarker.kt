package welratec.widget.map

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * osmdroid marker that carries a caller's item in tag, as a Google Maps marker does.
 */
class OsmMarker(mapView: MapView?) : Marker(mapView) {
    var tag: Any? = null
}
