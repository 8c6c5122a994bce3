/*
 * Declares the map operations that a map implementation must supply, with every position given as
 * a Google LatLng. Markers and polylines come back as Any and are passed back as Any? to show,
 * hide or remove them, so callers keep the handle without depending on its concrete type.
 */
package welratec.base.interfaces

import android.graphics.Bitmap
import android.graphics.Color
import com.google.android.gms.maps.model.LatLng

interface IBaseMap {
    fun initializeMap()
    fun showInfoWindow(marker: Any?)
    fun hideInfoWindow(marker: Any?)
    fun removeMarker(marker: Any?)
    fun removePolyline(polyline: Any?)
    fun setMapPadding(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0)
    fun addMarker(latLng: LatLng, imageId: Int, xAnchor: Float = 0f, yAnchor: Float = 0f, angle: Float = 0F, title: String = ""): Any
    fun addMarker(latLng: LatLng, image: Bitmap, xAnchor: Float = 0f, yAnchor: Float = 0f, angle: Float = 0F, title: String = ""): Any
    fun addPolyLine(prevLatLng: LatLng, nextLatLng: LatLng, color: Int = Color.BLUE, lineWidth: Int = 6): Any
    fun clearMap()

    /**
     * Fits the camera around every point in data with the given padding, and animates unless
     * animateCamera is false.
     */
    fun boundCamera(padding: Int, data: ArrayList<LatLng>, animateCamera: Boolean = true)

    fun moveCameraWithZoom(latLng: LatLng)
    fun moveCameraWithObject(latLng: LatLng)
    fun animateCameraWithZoom(latLng: LatLng)
    fun animateCameraWithObject(latLng: LatLng)
}
