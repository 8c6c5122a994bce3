/*
 * Hosts an osmdroid MapView, keeps it in step with the fragment lifecycle and configures it once
 * the activity exists. onActivityCreated sets the zoom limits and builds a tile provider whose
 * source comes from the saved provider JSON. It adds that provider as a tiles overlay, enables
 * multi-touch and hides the zoom buttons, then passes the MapView to osmMapReadyCallBack. onPause,
 * onResume and onDestroyView forward to the MapView when the layout contains it. The callback must
 * be set before onActivityCreated.
 */
package welratec.widget.map

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.TilesOverlay
import welratec.btrackparent.R
import welratec.global.SessionHelper
import welratec.model.MapTypeItem

class BaseOsmMapFragment : Fragment() {

    var osmMapReadyCallBack: ((mapView: MapView) -> Unit)? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        Log.d(TAG, "onCreate")
    }

    override fun onCreateView(

        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?

    ): View? {
        val view = inflater.inflate(R.layout.lay_base_osm_map, container, false)

        return view
    }

    override fun onPause() {
        // The map is paused before super.onPause and resumed after super.onResume, so it is only
        // active while the fragment is resumed.
        if (requireView().findViewById<MapView?>(R.id.mapView) != null) {
            requireView().findViewById<MapView>(R.id.mapView)?.onPause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (requireView().findViewById<MapView?>(R.id.mapView) != null) {
            requireView().findViewById<MapView>(R.id.mapView)?.onResume()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d(TAG, "onActivityCreated")
        val session = SessionHelper(context)
        if (requireView().findViewById<MapView?>(R.id.mapView) != null) {
            requireView().findViewById<MapView>(R.id.mapView).controller
                .setZoom(requireView().findViewById<MapView>(R.id.mapView).minZoomLevel)
            requireView().findViewById<MapView>(R.id.mapView).tileProvider.clearTileCache()
            requireView().findViewById<MapView>(R.id.mapView).minZoomLevel = 3.0
            requireView().findViewById<MapView>(R.id.mapView).maxZoomLevel = 19.0
            //Set Map Source
            val tileProvider = MapTileProviderBasic(context)
            // Parses the saved provider JSON. A null item, or any id other than 3 or 4, falls back
            // to the Welratec source.
            val mapTypeItem = Gson().fromJson(session.selectedMapProviderData,
                MapTypeItem::class.java)
            // Map id 3 is the Welratec source, 4 is HERE
            val tileSource: ITileSource? = when (mapTypeItem?.mapId) {
                3 -> MapTileSourceUtil.getWelratecTileSource()
                4 -> MapTileSourceUtil.getHereMapTileSource(session)
                else -> {
                    MapTileSourceUtil.getWelratecTileSource()
                }
            }

            tileProvider.tileSource = tileSource
            // Tiles are drawn through an extra overlay on top of the MapView's own tile layer, not
            // by replacing the MapView's provider.
            val tilesOverlay = TilesOverlay(tileProvider, context)
            requireView().findViewById<MapView>(R.id.mapView).overlays.add(tilesOverlay)

            requireView().findViewById<MapView>(R.id.mapView).setMultiTouchControls(true)
            // Pinch zoom stands in for the on-screen zoom buttons, which stay hidden.
            requireView().findViewById<MapView>(R.id.mapView).zoomController.setVisibility(
                CustomZoomButtonsController.Visibility.NEVER)

            // This runs only when the layout has the map view; if the callback is null, the
            // configured map is ignored.
            osmMapReadyCallBack?.invoke(requireView().findViewById(R.id.mapView))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d(TAG, "onDetach")
        // The MapView is detached when the view is torn down, and only if the layout contains it.
        if (requireView().findViewById<MapView?>(R.id.mapView) != null) requireView().findViewById<MapView?>(R.id.mapView)?.onDetach()

    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
    }

    companion object {
        /**
         * Log tag used by the lifecycle messages above.
         */
        const val TAG = "osmBaseFrag"
    }


}
