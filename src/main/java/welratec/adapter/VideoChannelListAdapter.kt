/*
 * Lists video channels by title and forwards a tapped title to the listener given at construction.
 * The channel's number goes along padded to two digits, so channel 3 becomes "03" and 12 stays
 * "12". addData swaps in a new list and redraws every row.
 */
package welratec.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import welratec.btrackparent.R
import welratec.model.VideoData

class VideoChannelListAdapter(
    val context: Context,
    private val onChannelClickListener: OnChannelClickListener
) : RecyclerView.Adapter<VideoChannelListAdapter.ViewHolder>() {

    /**
     * Starts empty, so the list shows no rows until addData is called.
     */
    private var urlList = ArrayList<VideoData>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.lay_playback_channel_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return urlList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        // Only the last row hides its divider, leaving dividers between rows but none after the
        // last. Both branches set the visibility because rows are recycled.
        if (position == urlList.size - 1) {
            viewHolder.viewDivider.visibility = View.GONE
        } else {
            viewHolder.viewDivider.visibility = View.VISIBLE
        }

        viewHolder.tvChannelTitle.text = urlList[position].channelTitle
        // The click handler reads the entry at the position captured when the row was bound.
        viewHolder.tvChannelTitle.setOnClickListener {

            // Channel number is passed on as a two-digit string
            onChannelClickListener.onChannelClick(
                urlList[position],
                String.format("%02d", urlList[position].channelNumber.toInt())
            )
        }
    }

    fun addData(urlList: ArrayList<VideoData>) {
        this.urlList = urlList
        this.notifyDataSetChanged()
    }

    interface OnChannelClickListener {
        fun onChannelClick(liveVideoItem: VideoData, channelNum: String)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvChannelTitle: AppCompatTextView = itemView.findViewById(R.id.tvChannelTitle)
        var viewDivider: View = itemView.findViewById(R.id.viewDivider)
    }
}
