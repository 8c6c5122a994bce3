/*
 * Draws markers, info windows, polylines and camera moves on either a Google map or an osmdroid
 * MapView, choosing the branch in each method from VTSApplication.mapProvider. initializeMap
 * embeds a child map fragment, and its ready callback stores the map, calls onBaseMapReady and
 * wires tap and marker-click events into the onMapClick and onMarkerClick lambdas. Markers and
 * polylines are handed back as Any, and callers pass them back to the remove, show and hide
 * methods, which cast them to the matching provider type. Markers from addMarkerWithInfoWindow and
 * all polylines are also kept in two lists that clearLiveTrackingMap and hideAllInfoWindow walk.
 * Storage permission is requested through Dexter, and a denial is answered with one of two
 * dialogs.
 */
package welratec.base

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable

import androidx.appcompat.app.AlertDialog

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.util.StorageUtils
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.simplefastpoint.LabelledGeoPoint

import welratec.base.interfaces.IBaseMap
import welratec.btrackparent.R
import welratec.extra.Utility
import welratec.extra.VTSApplication
import welratec.widget.BaseFragment
import welratec.widget.map.BaseGoogleMapFragment
import welratec.widget.map.BaseOsmMapFragment
import welratec.widget.map.CustomInfoLiveTrackingWindowOsmMap
import welratec.widget.map.CustomInfoWindowLiveTrackingGoogleMap
import welratec.widget.map.GoogleSimpleInfoWindow
import welratec.widget.map.OsmMarker
import welratec.widget.map.OsmSimpleInfoWindow

/**
 * Subclasses supply the container id and the ready hook, and implementing MapEventsReceiver lets
 * this fragment itself receive osmdroid taps through the MapEventsOverlay added in initializeMap.
 */
abstract class BaseMapFragment() : BaseFragment(), IBaseMap, MapEventsReceiver {

    /**
     * The first argument is the GoogleMap on Google and the tapped MapView on osmdroid, and the
     * LatLng is always the marker's position.
     */
    var onMarkerClick: ((view: Any?, mark: Any?, latLng: LatLng) -> Unit)? = null
    /**
     * Fed by the Google map click listener, or by singleTapConfirmedHelper on osmdroid.
     */
    var onMapClick: ((latLng: LatLng) -> Unit)? = null
    /**
     * When true, the Google map gets the live-tracking adapter and the default info window is not
     * opened on marker taps; the osmdroid branch of addMarkerWithInfoWindow also checks it.
     */
    var isInfoWindow = false
    /**
     * Set true once a camera fit or an animateCameraWithObject call ends or is cancelled; nothing
     * in this class sets it back to false.
     */
    var isZoom = false
    /**
     * Only the map that matches the provider is ever assigned, inside its ready callback, so every
     * use before that sees null.
     */
    private var osmMap: MapView? = null
    var googleMap: GoogleMap? = null
    /**
     * Assigned only in the Google ready callback and only when isInfoWindow is true, so reading it
     * in any other case throws UninitializedPropertyAccessException.
     */
    lateinit var googleInfoWindowLiveTracking: CustomInfoWindowLiveTrackingGoogleMap
    /**
     * Replaced by a fresh window on each titled osmdroid call to addMarkerWithInfoWindow, so it
     * holds only the latest one.
     */
    private lateinit var osmInfoLiveTrackingWindow: CustomInfoLiveTrackingWindowOsmMap
    /**
     * Holds markers from addMarkerWithInfoWindow only; markers made by the addMarker overloads are
     * not tracked here.
     */
    private val alMarker = ArrayList<Any>()
    private val alPolyLine = ArrayList<Any>()

    override fun setMapPadding(left: Int, top: Int, right: Int, bottom: Int) {
    }

    override fun clearMap() {
    }

    /**
     * Id of the container view that the child map fragment is placed into.
     */
    protected abstract fun getMapLayoutResId(): Int

    /**
     * Runs inside the ready callback, before the click listeners (Google) or the events overlay
     * (osmdroid) are installed.
     */
    abstract fun onBaseMapReady()

    override fun initializeMap() {
        when (VTSApplication.mapProvider) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                val supportMapFragment = BaseGoogleMapFragment()
                // Listeners are set after onBaseMapReady, so any map-click or marker-click
                // listener a subclass sets there is replaced.
                supportMapFragment.googleMapReadyCallBack = {
                    googleMap = it
                    onBaseMapReady()
                    if (isInfoWindow) {
                        googleInfoWindowLiveTracking = CustomInfoWindowLiveTrackingGoogleMap(mContext)
                        googleMap?.setInfoWindowAdapter(googleInfoWindowLiveTracking)
                    }
                    googleMap?.setOnMapClickListener { latlng -> onMapClick?.invoke(latlng) }
                    googleMap?.setOnMarkerClickListener { marker ->
                        if (!isInfoWindow) {
                            marker?.showInfoWindow()
                        }
                        // Returning true consumes the tap, so Google's own default of centring on
                        // the marker and opening its window does not run.
                        onMarkerClick?.invoke(googleMap, marker, marker.position)
                        true
                    }
                }
                // The transaction commits asynchronously, so the map is only usable once the
                // callback above fires.
                childFragmentManager.beginTransaction().replace(getMapLayoutResId(), supportMapFragment).commit()
            }
            MapProvider.MAP_PROVIDER_OSM -> {
                // osmdroid settings are applied before BaseOsmMapFragment is created, so its
                // MapView starts with this user agent and storage paths.
                Configuration.getInstance().userAgentValue = "com.welratec.btrackparent"
                Configuration.getInstance().osmdroidBasePath = StorageUtils.getStorage()
                Configuration.getInstance().osmdroidTileCache = StorageUtils.getStorage()

                // Clear the cached map tiles when storage access is granted
                if (Utility.hasPermission(mContext, permissionList)) {
                    // Deletes each entry directly inside the tile cache folder, so tiles are
                    // fetched again rather than read from an earlier session.
                    val cacheDir = Configuration.getInstance().osmdroidTileCache
                    cacheDir.listFiles().forEach { file -> file.delete() }
                }

                val supportMapFragment = BaseOsmMapFragment()
                // The MapEventsOverlay routes single taps to singleTapConfirmedHelper and long
                // presses to longPressHelper on this fragment.
                supportMapFragment.osmMapReadyCallBack = {
                    osmMap = it
                    onBaseMapReady()
                    osmMap?.overlays?.add(MapEventsOverlay(this))
                }
                childFragmentManager.beginTransaction().replace(getMapLayoutResId(), supportMapFragment).commit()
            }
        }
    }

    /**
     * Throws NullPointerException on Google when the map is not ready yet; anchors are fractions
     * of the icon, e.g. 0.5 and 1.0 pin the bottom centre to latLng.
     */
    override fun addMarker(latLng: LatLng, imageId: Int, xAnchor: Float, yAnchor: Float, angle: Float, title: String): Any {
        when (VTSApplication.mapProvider) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                val marker = googleMap?.addMarker(MarkerOptions().position(latLng).flat(true).rotation(angle).icon(BitmapDescriptorFactory.fromResource(imageId)).anchor(xAnchor, yAnchor))
                        ?: throw NullPointerException()
                if (title.isNotEmpty()) {
                    marker.title = title
                    // The adapter is map-wide, so each titled marker replaces whatever adapter was
                    // set before, including the live-tracking one.
                    googleMap?.setInfoWindowAdapter(GoogleSimpleInfoWindow(mContext))
                    marker.showInfoWindow()
                }
                return marker
            }
            MapProvider.MAP_PROVIDER_OSM -> {
                val pickLocation = org.osmdroid.views.overlay.Marker(osmMap)
                pickLocation.position = GeoPoint(latLng.latitude, latLng.longitude)
                // Decodes the drawable resource to a bitmap and wraps it for the osmdroid marker.
                pickLocation.icon = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, imageId))
                // Shows the marker's window, then forwards the tap; returning true stops the map
                // from handling it further.
                pickLocation.setOnMarkerClickListener { marker, view ->
                    marker.showInfoWindow()
                    if (marker != null) {
                        onMarkerClick?.invoke(view, marker, LatLng(marker.position.latitude, marker.position.longitude))
                    }
                    true
                }
                // With no window an untitled marker opens nothing when tapped; a title swaps in
                // the simple window below.
                pickLocation.infoWindow = null
                pickLocation.isFlat = true
                pickLocation.rotation = angle
                pickLocation.setAnchor(xAnchor, yAnchor)
                if (title.isNotEmpty()) {
                    pickLocation.title = title
                    pickLocation.infoWindow = OsmSimpleInfoWindow(R.layout.lay_simple_info_window, osmMap)
                    pickLocation.showInfoWindow()
                }
                // Only markers in the overlay list are drawn, and removeMarker removes them from
                // this same list.
                osmMap?.overlays?.add(pickLocation)
                return pickLocation
            }
        }
    }

    /**
     * Same as the resource overload but takes a ready bitmap; the steps are ordered differently,
     * yet the finished marker is the same.
     */
    override fun addMarker(latLng: LatLng, image: Bitmap, xAnchor: Float, yAnchor: Float, angle: Float, title: String): Any {
        when (VTSApplication.mapProvider) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                val marker = googleMap?.addMarker(MarkerOptions().position(latLng).flat(true).rotation(angle).icon(BitmapDescriptorFactory.fromBitmap(image)).anchor(xAnchor, yAnchor))
                        ?: throw NullPointerException()
                if (title.isNotEmpty()) {
                    marker.title = title
                    googleMap?.setInfoWindowAdapter(GoogleSimpleInfoWindow(mContext))
                    marker.showInfoWindow()
                }
                return marker
            }
            MapProvider.MAP_PROVIDER_OSM -> {
                val pickLocation = org.osmdroid.views.overlay.Marker(osmMap)
                pickLocation.position = GeoPoint(latLng.latitude, latLng.longitude)
                pickLocation.icon = BitmapDrawable(resources, image)
                pickLocation.isFlat = true
                pickLocation.rotation = angle
                pickLocation.infoWindow = null
                pickLocation.setOnMarkerClickListener { marker, view ->
                    marker.showInfoWindow()
                    if (marker != null) {
                        onMarkerClick?.invoke(view, marker, LatLng(marker.position.latitude, marker.position.longitude))
                    }
                    true
                }
                pickLocation.setAnchor(xAnchor, yAnchor)
                if (title.isNotEmpty()) {
                    pickLocation.title = title
                    pickLocation.infoWindow = OsmSimpleInfoWindow(R.layout.lay_simple_info_window, osmMap)
                    pickLocation.showInfoWindow()
                }
                osmMap?.overlays?.add(pickLocation)
                return pickLocation
            }
        }
    }

    /**
     * Null is ignored; on Google the argument must be a Google Marker or the cast throws. The
     * marker stays in alMarker if it was tracked there.
     */
    override fun removeMarker(marker: Any?) {
        marker?.let {
            when (VTSApplication.mapProvider) {
                MapProvider.MAP_PROVIDER_GOOGLE -> {
                    (marker as Marker).remove()
                }
                MapProvider.MAP_PROVIDER_OSM -> {
                    osmMap?.overlays?.remove(marker)
                }
            }
        }
    }

    /**
     * Both providers go to zoom 15.6; Google jumps at once, and osmdroid is given a duration of 0.
     */
    override fun moveCameraWithZoom(latLng: LatLng) {
        when (VTSApplication.mapProvider) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                val cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 15.6f)
                googleMap?.moveCamera(cameraUpdate)
            }
            MapProvider.MAP_PROVIDER_OSM -> {
                osmMap?.controller?.animateTo(GeoPoint(latLng.latitude, latLng.longitude), 15.6, 0)
            }
        }
    }

    /**
     * Same target and zoom as moveCameraWithZoom, but animated, over 1000 ms on osmdroid.
     */
    override fun animateCameraWithZoom(latLng: LatLng) {
        when (VTSApplication.mapProvider) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.6f))
            }
            MapProvider.MAP_PROVIDER_OSM -> {
                osmMap?.controller?.animateTo(GeoPoint(latLng.latitude, latLng.longitude), 15.6, 1000)
                osmMap?.invalidate()
            }
        }
    }

    /**
     * Keeps the current zoom and only recentres; on Google the !! throws NullPointerException
     * while the map is null.
     */
    override fun moveCameraWithObject(latLng: LatLng) {
        when (VTSApplication.mapProvider) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                googleMap?.moveCamera(googleMap?.cameraPosition?.let { CameraUpdateFactory.newLatLngZoom(latLng, it.zoom) }!!)
            }
            MapProvider.MAP_PROVIDER_OSM -> {
                osmMap?.controller?.animateTo(GeoPoint(latLng.latitude, latLng.longitude), osmMap?.zoomLevelDouble, 0)
            }
        }
    }

    /**
     * On Google isZoom is set when the animation finishes or is cancelled; on osmdroid it is set
     * as soon as the 1000 ms animation starts.
     */
    override fun animateCameraWithObject(latLng: LatLng) {
        when (VTSApplication.mapProvider) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                googleMap?.animateCamera(googleMap?.cameraPosition?.let { CameraUpdateFactory.newLatLngZoom(latLng, it.zoom) }!!,
                        object : GoogleMap.CancelableCallback {

                    override fun onFinish() {
                        isZoom = true
                    }

                    override fun onCancel() {
                        isZoom = true
                    }
                })
            }
            MapProvider.MAP_PROVIDER_OSM -> {
                osmMap?.controller?.animateTo(GeoPoint(latLng.latitude, latLng.longitude), osmMap?.zoomLevelDouble, 1000)
                isZoom = true
            }
        }
    }

    /**
     * Null is ignored, and the marker must be the provider's own Marker type or the cast throws.
     */
    override fun showInfoWindow(marker: Any?) {
        marker?.let {
            when (VTSApplication.mapProvider) {
                MapProvider.MAP_PROVIDER_GOOGLE -> (marker as Marker).showInfoWindow()
                MapProvider.MAP_PROVIDER_OSM -> (marker as org.osmdroid.views.overlay.Marker).showInfoWindow()
            }
        }
    }

    /**
     * Returning false leaves long presses unconsumed, so other overlays still get them.
     */
    override fun longPressHelper(p: GeoPoint?): Boolean {
        return false
    }

    /**
     * Tracks the marker in alMarker for clearLiveTrackingMap and hideAllInfoWindow; xAnchor and
     * yAnchor are not applied in either branch, so default anchors hold.
     */
    fun addMarkerWithInfoWindow(latLng: LatLng, imageBitmap: Bitmap, xAnchor: Float, yAnchor: Float, angle: Float, title: String, item: Any? = null): Any {
        when (VTSApplication.mapProvider) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                val marker = googleMap?.addMarker(MarkerOptions()
                        .position(latLng).flat(true).rotation(angle)
                        .icon(BitmapDescriptorFactory.fromBitmap(imageBitmap)))
                        ?: throw NullPointerException()
                if (title.isNotEmpty()) {
                    marker.title = title
                }
                // The tag carries the caller's item so click handlers and info windows can read it
                // back from the marker.
                marker.tag = item
                alMarker.add(marker)
                return marker
            }
            MapProvider.MAP_PROVIDER_OSM -> {
                val marker = OsmMarker(osmMap)
                marker.position = GeoPoint(latLng.latitude, latLng.longitude)
                marker.icon = BitmapDrawable(resources, imageBitmap)
                marker.isFlat = true
                // The angle is mirrored for osmdroid, e.g. 30 becomes 330 and 90 becomes 270,
                // whereas the addMarker overloads pass it unchanged.
                marker.rotation = 360 - angle
                marker.infoWindow = null
                marker.setOnMarkerClickListener { mark, view ->
                    if (!isInfoWindow) {
                        mark.showInfoWindow()
                    }
                    if (mark != null) {
                        onMarkerClick?.invoke(view, mark, LatLng(mark.position.latitude, mark.position.longitude))
                    }
                    true
                }
                if (title.isNotEmpty()) {
                    marker.title = title
                    // A new window is built for each titled marker and kept in the field as the
                    // most recent one.
                    osmInfoLiveTrackingWindow = CustomInfoLiveTrackingWindowOsmMap(mContext, R.layout.lay_map_tooltip, osmMap)
                    marker.infoWindow = osmInfoLiveTrackingWindow
                }
                marker.tag = item
                alMarker.add(marker)
                osmMap?.overlays?.add(marker)
                return marker
            }
        }
    }

    /**
     * Tells whether the point lies in the currently visible area; throws NullPointerException if
     * the map is not ready.
     */
    fun checkLatLngFromScreenBound(latLng: LatLng): Boolean {
        return when (VTSApplication.mapProvider) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                val bounds = googleMap?.projection?.visibleRegion?.latLngBounds
                        ?: throw NullPointerException()
                bounds.contains(latLng)
            }
            MapProvider.MAP_PROVIDER_OSM -> {
                val bounds = osmMap?.boundingBox
                        ?: throw NullPointerException()
                bounds.contains(GeoPoint(latLng.latitude, latLng.longitude))
            }
        }
    }

    /**
     * Both providers fit the camera to all points in data with the given padding in pixels; on
     * Google builder.build() throws IllegalStateException if data is empty.
     */
    override fun boundCamera(padding: Int, data: ArrayList<LatLng>, animateCamera: Boolean) {
        val builder = LatLngBounds.Builder()
        val geoPoints = ArrayList<LabelledGeoPoint>()
        for (latLng in data) {
            builder.include(latLng)
            geoPoints.add(LabelledGeoPoint(latLng.latitude, latLng.longitude))
        }
        when (VTSApplication.mapProvider) {
            // The move waits for the map-loaded callback, and setting it replaces any callback
            // registered earlier on this map.
            MapProvider.MAP_PROVIDER_GOOGLE -> googleMap?.setOnMapLoadedCallback {
                if (animateCamera) {
                    googleMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding), object : GoogleMap.CancelableCallback {
                        override fun onFinish() {
                            isZoom = true
                        }

                        override fun onCancel() {
                            isZoom = true
                        }
                    })
                } else {
                    // Without animation isZoom is set before the camera jumps.
                    isZoom = true
                    googleMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding))
                }
            }
            MapProvider.MAP_PROVIDER_OSM -> {
                // Builds the smallest box holding every point, then zooms to it with the same
                // padding.
                val boundingBox = BoundingBox.fromGeoPoints(geoPoints)
                osmMap?.zoomToBoundingBox(boundingBox, animateCamera, padding)
                osmMap?.invalidate()
                isZoom = true
            }
        }
    }

    /**
     * Removes every tracked marker and polyline from the map, then empties both lists so they
     * cannot be removed twice.
     */
    fun clearLiveTrackingMap() {
        for (mark in alMarker) {
            removeMarker(mark)
        }
        for (poly in alPolyLine) {
            removePolyline(poly)
        }
        alMarker.clear()
        alPolyLine.clear()
    }

    /**
     * Closes the window of each tracked marker; markers from addMarker are left as they are.
     */
    fun hideAllInfoWindow() {
        for (mark in alMarker) {
            hideInfoWindow(mark)
        }
    }

    /**
     * The argument must be the provider's Polyline type; on osmdroid it is removed through the
     * overlay manager, which the overlay list in addPolyLine belongs to.
     */
    override fun removePolyline(polyline: Any?) {
        when (VTSApplication.mapProvider) {
            MapProvider.MAP_PROVIDER_GOOGLE -> (polyline as Polyline).remove()
            MapProvider.MAP_PROVIDER_OSM -> osmMap?.overlayManager?.remove(polyline as org.osmdroid.views.overlay.Polyline)
        }
    }

    /**
     * Draws a single two-point segment and tracks it in alPolyLine; a route is built by calling
     * this once per consecutive pair of points.
     */
    override fun addPolyLine(prevLatLng: LatLng, nextLatLng: LatLng, color: Int, lineWidth: Int): Any {
        when (VTSApplication.mapProvider) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                val polyline = googleMap?.addPolyline(PolylineOptions().add(prevLatLng, nextLatLng).width(lineWidth.toFloat()).color(color))
                        ?: throw NullPointerException()
                alPolyLine.add(polyline)
                return polyline
            }
            MapProvider.MAP_PROVIDER_OSM -> {
                val line = org.osmdroid.views.overlay.Polyline()
                line.color = color
                line.width = lineWidth.toFloat()
                line.addPoint(GeoPoint(prevLatLng.latitude, prevLatLng.longitude))
                line.addPoint(GeoPoint(nextLatLng.latitude, nextLatLng.longitude))
                alPolyLine.add(line)
                osmMap?.overlays?.add(line)
                return line
            }
        }
    }

    /**
     * Null is ignored; osmdroid closes the window with closeInfoWindow, the counterpart of
     * showInfoWindow.
     */
    override fun hideInfoWindow(marker: Any?) {
        marker?.let {
            when (VTSApplication.mapProvider) {
                MapProvider.MAP_PROVIDER_GOOGLE -> (marker as Marker).hideInfoWindow()
                MapProvider.MAP_PROVIDER_OSM -> (marker as org.osmdroid.views.overlay.Marker).closeInfoWindow()
            }
        }
    }

    /**
     * Returns true even when p is null, so the tap is always consumed.
     */
    override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
        p?.let { onMapClick?.invoke(LatLng(it.latitude, it.longitude)) }
        return true
    }

    /**
     * Read by initializeMap to decide whether the tile cache is cleared, and requested by
     * checkRuntimePermission.
     */
    private val permissionList = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Asks for both storage permissions and shows a dialog only when at least one is denied.
     */
    fun checkRuntimePermission() {
        Dexter.withActivity(mContext).withPermissions(*permissionList)
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?, token: PermissionToken) {
                        // Continues straight to the system prompt again, with no rationale screen
                        // of its own.
                        token.continuePermissionRequest()
                    }

                    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                        report.let {
                            if (it.deniedPermissionResponses.isNotEmpty()) {
                                // A permanent denial cannot be asked again, so that dialog leads
                                // to settings instead.
                                if (it.isAnyPermissionPermanentlyDenied) {
                                    showPermanentlyPermissionDeniedDialog()
                                } else {
                                    showPermissionDeniedDialog()
                                }
                            }
                        }
                    }
                }).withErrorListener { _ -> showPermanentlyPermissionDeniedDialog() }.onSameThread().check()
    }

    /**
     * Not cancelable, so the user must choose: the positive button just closes, and the negative
     * one closes and starts the whole request again.
     */
    private fun showPermissionDeniedDialog() {
        val alertDialog = AlertDialog.Builder(mContext, R.style.MyAlertDialogStyle)
        alertDialog.setTitle(R.string.permission_denied)
        alertDialog.setMessage(R.string.permission_denied_message_map)
        alertDialog.setPositiveButton(getString(R.string.yes)) { dialog, _ -> dialog.dismiss() }
        alertDialog.setNegativeButton(getString(R.string.no)) { dialog, _ ->
            dialog.dismiss()
            checkRuntimePermission()
        }
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    /**
     * Not cancelable; the positive button closes and calls mContext.openAllPermissions(), and the
     * null cancel listener only closes the dialog.
     */
    private fun showPermanentlyPermissionDeniedDialog() {
        val alertDialog = AlertDialog.Builder(mContext, R.style.MyAlertDialogStyle)
        alertDialog.setTitle(getString(R.string.permanently_storage_permission_denied))
        alertDialog.setMessage(getString(R.string.denied_permission_for_map) + " " + getString(R.string.permission_allow_setting))
        alertDialog.setPositiveButton(R.string.go_to_setting) { dialog, _ ->
            dialog.dismiss()
            mContext.openAllPermissions()
        }
        alertDialog.setNegativeButton(getString(R.string.cancel), null)
        alertDialog.setCancelable(false)
        alertDialog.show()
    }
}
