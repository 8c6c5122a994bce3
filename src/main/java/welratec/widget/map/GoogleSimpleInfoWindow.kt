/*
 * Gives Google Maps a plain window showing only the marker's title, inflating a new view on every
 * call.
 */
package welratec.widget.map

import android.content.Context
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

import welratec.btrackparent.R

class GoogleSimpleInfoWindow(private val context: Context) : GoogleMap.InfoWindowAdapter {
    override fun getInfoWindow(marker: Marker): View? {
        val infoWindow = LayoutInflater.from(context).inflate(R.layout.lay_simple_info_window, null)
        // A null title leaves the layout's own text in tvTitle.
        marker?.title?.let {
            val tvTitle = infoWindow.findViewById<AppCompatTextView>(R.id.tvTitle)
            tvTitle.text = it
        }
        return infoWindow
    }

    /**
     * Not consulted, since getInfoWindow always returns a view.
     */
    override fun getInfoContents(marker: Marker): View? {
        return null
    }
}
