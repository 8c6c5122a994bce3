/*
 * Lists dash-cam videos, each row showing its inserted time, its length and a frame loaded through
 * Glide from the session base URL plus the item's snapShotUrl. Binding runs in a fixed order. The
 * divider is hidden only on the last row, and the duration is read by preparing the video with
 * MediaPlayer. The click listener is then set, and any earlier Glide request for the holder is
 * cleared before a new 720x720 bitmap load starts. A loaded frame is saved onto its item, a failed
 * one shows the placeholder, and addData replaces the list and rebinds every row.
 */
package welratec.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import java.io.IOException
import java.util.concurrent.TimeUnit

import welratec.btrackparent.R
import welratec.global.SessionHelper
import welratec.model.DashCamSnapshotItem

class DashCamVideoAdapter(
    val context: Context,
    private val onVideoClickListener: OnVideoClickListener,
    private val helper: SessionHelper
) : RecyclerView.Adapter<DashCamVideoAdapter.ViewHolder>() {

    /**
     * Replaced by reference in addData. It starts empty, so no rows exist until data arrives.
     */
    private var urlList = ArrayList<DashCamSnapshotItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView: View = LayoutInflater.from(context).inflate(R.layout.lay_playback_video_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return urlList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // With 3 items, only position 2 hides the divider, while positions 0 and 1 show it. The
        // else branch is needed because a recycled holder may still carry GONE from an earlier
        // last row.
        if (position == urlList.size - 1)
            viewHolder.viewDivider.visibility = View.GONE
        else
            viewHolder.viewDivider.visibility = View.VISIBLE
        viewHolder.tvFrom.text = urlList[position].insertedTime
        // Runs on every bind, so scrolling back to a row reads the duration again. For a video
        // that cannot be read, the text becomes empty.
        viewHolder.tvDuration.text = getVideoDuration(helper.baseUrl + urlList[position].snapShotUrl)
        viewHolder.layPlaybackVideo.setOnClickListener {
            onVideoClickListener.onVideoClick(urlList[position])
        }
        // A frame still loading for this holder's earlier row is cancelled, so it cannot land here.
        Glide.with(context).clear(viewHolder.target)
        val item = urlList[position]
        // Stored on the holder so the clear above can cancel it at the next bind.
        viewHolder.target = Glide.with(context)
            .asBitmap()
            .load(helper.baseUrl + urlList[position].snapShotUrl)
            .into(object : CustomTarget<Bitmap>(720, 720) {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    viewHolder.ivPlaybackVideo.setImageBitmap(resource)
                    // Stored on the item bound here, so the click callback receives the frame
                    // already shown.
                    item.bitmap = resource
                }

                // Nothing to release: the frame stays on the image view and on the item.
                override fun onLoadCleared(placeholder: Drawable?) {
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    viewHolder.ivPlaybackVideo.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.image_placeholder
                        )
                    )
                }

            })
    }

    // Prepares the video synchronously to read its length, formatted as mm:ss, or empty when the
    // video cannot be read
    private fun getVideoDuration(url: String): String {
        // A fresh player is made for each call and released on both the failure and success paths.
        val mp: MediaPlayer = MediaPlayer()
        try {
            mp.setDataSource(context, Uri.parse(url))
            mp.prepare()
        } catch (e: IOException) {
            mp.release()
            return ""
        }
        // Read before release, while the prepared player can still report it.
        val duration = mp.duration
        mp.release()
        // Whole minutes, then the leftover seconds. For example, 125000 ms gives 2 minutes and 125
        // − 120 = 5 seconds, so "02:05". Minutes are not capped, so 3900000 ms shows "65:00".
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration.toLong()),
            TimeUnit.MILLISECONDS.toSeconds(duration.toLong()) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(duration.toLong())
            )
        )
    }

    /**
     * Rebinds every visible row, which reads each duration and restarts each frame load.
     */
    fun addData(urlList: ArrayList<DashCamSnapshotItem>) {
        this.urlList = urlList
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var viewDivider: View = itemView.findViewById(R.id.viewDivider)
        var tvFrom: AppCompatTextView = itemView.findViewById(R.id.tvFromTo)
        var layPlaybackVideo: View = itemView.findViewById(R.id.layPlaybackVideo)
        var tvDuration: AppCompatTextView = itemView.findViewById(R.id.tvDuration)
        var ivPlaybackVideo: AppCompatImageView = itemView.findViewById(R.id.ivPlaybackVideo)
        /**
         * The frame request last started for this holder; null before its first bind.
         */
        var target: CustomTarget<Bitmap>? = null
    }

    /**
     * Implemented by the owner to react to a tapped row. The item carries a frame only if its load
     * has already finished.
     */
    interface OnVideoClickListener {
        fun onVideoClick(videoItem: DashCamSnapshotItem)
    }

}
