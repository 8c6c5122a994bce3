/*
 * Hosts a Google map inside a child SupportMapFragment and hands the configured map to a
 * caller-supplied callback. onCreateView inflates the layout and starts the async map load. When
 * onMapReady fires, session settings choose the traffic layer and map type, the map toolbar is
 * turned off and a raw style is applied before googleMapReadyCallBack runs. The callback must be
 * set before the map becomes ready, or the map is never delivered.
 */
package welratec.widget.map

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.MapStyleOptions
import welratec.btrackparent.R
import welratec.global.SessionHelper

class BaseGoogleMapFragment : Fragment(), OnMapReadyCallback {

    /**
     * Invoked on each onMapReady; if it is null, the ready map is ignored.
     */
    var googleMapReadyCallBack: ((googleMap: GoogleMap) -> Unit)? = null
    override fun onCreateView(

        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?

    ): View? {
        val view = inflater.inflate(R.layout.lay_base_google_map, container, false)

        initMap()

        return view
    }

    private fun initMap() {
        val mapFragment = SupportMapFragment.newInstance()
        // Replace rather than add keeps a single map fragment in baseMapContainer when the view is
        // recreated.
        childFragmentManager.beginTransaction().replace(R.id.baseMapContainer, mapFragment).commit()
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        val session = SessionHelper(context)
        googleMap.isTrafficEnabled = session.isTrafficLayer
        googleMap.uiSettings.isMapToolbarEnabled = false
        val style = MapStyleOptions.loadRawResourceStyle(requireContext(), R.raw.custom_map_style)
        googleMap.setMapStyle(style)


        // An exception while applying the map type is only printed, so the callback below still
        // runs.
        try {

            // Stored map type: 1 normal, 2 satellite, 3 hybrid, 4 terrain
            when (session.mapType) {
                1 -> {
                    googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
                }
                2 -> {
                    googleMap.mapType = GoogleMap.MAP_TYPE_SATELLITE
                }
                3 -> {
                    googleMap.mapType = GoogleMap.MAP_TYPE_HYBRID
                }
                4 -> {
                    googleMap.mapType = GoogleMap.MAP_TYPE_TERRAIN
                }
                else -> googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        googleMapReadyCallBack?.invoke(googleMap)
    }
}
