/*
 * Shows dash-cam snapshot images, one per item. addData swaps in the item list and refreshes.
 * onBindViewHolder loads each item's snapshot through Glide as a 720x720 bitmap, from the session
 * base URL plus the item's snapShotUrl. Each ViewHolder keeps its Glide target so the next bind
 * can clear the old request first. A loaded bitmap is written back onto its DashCamSnapshotItem, a
 * failed load shows the placeholder drawable, and a tap passes the item to the OnSnapshotClick
 * callback.
 */
package welratec.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import welratec.btrackparent.R
import welratec.global.SessionHelper
import welratec.model.DashCamSnapshotItem

class DashCamSnapshotAdapter(
    val context: Context,
    private val onSnapshotClick: OnSnapshotClick
) : RecyclerView.Adapter<DashCamSnapshotAdapter.ViewHolder>() {

    /**
     * Replaced by reference in addData, not copied. It starts empty, so getItemCount is 0 until
     * data arrives.
     */
    private var urlList = ArrayList<DashCamSnapshotItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView: View =
            LayoutInflater.from(context).inflate(R.layout.lay_dash_cam_snap_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return urlList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // A snapshot still loading for this holder's earlier row is cancelled, so it cannot land
        // here.
        Glide.with(context).clear(viewHolder.target)
        val item = urlList[position]
        // The returned target is stored on the holder so its next bind can cancel it. The URL is
        // the base URL and snapShotUrl joined directly, with no separator added.
        viewHolder.target = Glide.with(context)
            .asBitmap()
            .load(SessionHelper(context).baseUrl + urlList[viewHolder.adapterPosition].snapShotUrl)
            .into(object : CustomTarget<Bitmap>(720, 720) {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    viewHolder.ivDashCamSnapshot.setImageBitmap(resource)
                    // The bitmap is kept on the item bound here so the click callback can hand over
                    // the image already shown without loading it again.
                    item.bitmap = resource
                }

                // Nothing to release here: the bitmap stays on the image view and on the item.
                override fun onLoadCleared(placeholder: Drawable?) {
                }

                // On failure the item's bitmap is left unchanged, so a later click may deliver an
                // item whose bitmap was never set by this load.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    viewHolder.ivDashCamSnapshot.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.image_placeholder
                        )
                    )
                }

            })
        // Set again on every bind, replacing the listener left on this holder by its earlier row.
        viewHolder.ivDashCamSnapshot.setOnClickListener {
            onSnapshotClick.onSnapshotClick(urlList[position])
        }
    }

    /**
     * A whole-list refresh: every visible row is rebound, which restarts each image load.
     */
    fun addData(urlList: ArrayList<DashCamSnapshotItem>) {
        this.urlList = urlList
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ivDashCamSnapshot: AppCompatImageView = itemView.findViewById(R.id.ivDashCamSnapshot)
        /**
         * The request last started for this holder; null before its first bind.
         */
        var target: CustomTarget<Bitmap>? = null
    }

    /**
     * Implemented by the owner to react to a tapped snapshot. The item carries a bitmap only if
     * its load has already finished.
     */
    interface OnSnapshotClick {
        fun onSnapshotClick(dashCamSnapshotItem: DashCamSnapshotItem)
    }

}
