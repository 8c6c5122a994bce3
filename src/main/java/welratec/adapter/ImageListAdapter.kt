/*
 * Shows gallery images, each loaded from the session base URL joined with the item's path and
 * labelled with a time. Tapping an image opens ImageSliderDialog at that position over the whole
 * list, together with the current isPickup flag. addItem sets the list and the flag together and
 * refreshes every row. The adapter's context must be a BaseActivity, because the click handler
 * casts it to get a fragment manager.
 */
package welratec.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import welratec.btrackparent.R
import welratec.dialogs.ImageSliderDialog
import welratec.extra.DateUtility
import welratec.extra.ImageHelper
import welratec.global.SessionHelper
import welratec.model.ImageListItem
import welratec.widget.BaseActivity

class ImageListAdapter(private val context: Context) : RecyclerView.Adapter<ImageListAdapter.ViewHolder>() {
    private var alGallery = ArrayList<ImageListItem>()
    /**
     * Stays true until addItem supplies a value, and is passed on to every slider that opens.
     */
    private var isPickup = true
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.lay_row_gallery, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = alGallery[position]
        // The session is looked up on each bind, so a changed base URL applies to rows bound
        // afterwards.
        val sessionHelper = SessionHelper.getInstance(context)
        // Joins the two strings exactly as they are, with no separator added, so the base URL and
        // path must already fit together.
        val imagePath: String = sessionHelper.getBaseUrl()+ data.imagePath
        ImageHelper.loadGalleryImage(context, holder.ivTracking, imagePath)
        holder.ivTracking.setOnClickListener {
            // Throws ClassCastException on tap if the context is not a BaseActivity.
            val fm = (context as BaseActivity).supportFragmentManager
            // Gets the full list and the tapped index, so the slider opens on this image and can
            // page to the others.
            val slideshowDialog = ImageSliderDialog(position, alGallery, isPickup)
            slideshowDialog.show(fm.beginTransaction(), "slideshow")
        }
        // DateUtility turns the stored date-time into a time-only string for the label.
        holder.tvImageTime.text = DateUtility.convertDateTimeToTime(data.imageTime)
    }

    override fun getItemCount(): Int {
        return alGallery.size
    }

    /**
     * Replaces the list and the flag at once, so open dialogs and new rows never pair one list
     * with another list's flag.
     */
    fun addItem(alGallery: ArrayList<ImageListItem>, isPickup: Boolean) {
        this.alGallery = alGallery
        this.isPickup = isPickup
        notifyDataSetChanged()
    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ivTracking: AppCompatImageView = itemView.findViewById<AppCompatImageView>(R.id.ivTracking)
        var tvImageTime: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.tvImageTime)

    }
}
