/*
 * Lists channels as checkboxes under an added "All" row and reports which channel numbers are
 * checked. urlList is the displayed list, with the "All" row at index 0. alChannelList holds only
 * the channel rows and is what getSelectedChannels counts. The click handler keeps the "All" row's
 * state consistent with the channel rows.
 */
package welratec.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import welratec.btrackparent.R
import welratec.global.SessionHelper
import welratec.model.VideoData

class LiveVideoChannelListAdapter(
    val context: Context,
    private val sessionHelper: SessionHelper
) : RecyclerView.Adapter<LiveVideoChannelListAdapter.ViewHolder>() {

    private var urlList = arrayListOf<VideoData>()
    /**
     * Channel rows without the "All" row; addData appends to it and nothing here clears it.
     */
    private var alChannelList = arrayListOf<VideoData>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LiveVideoChannelListAdapter.ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.lay_channel_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return urlList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        viewHolder.viewDivider.visibility =
            if (position == urlList.size - 1) View.GONE else View.VISIBLE
        viewHolder.tvChannelTitle.text = urlList[position].channelTitle
        viewHolder.cbChannel.isChecked = urlList[position].isSelected
        viewHolder.viewChannelSelection.setOnClickListener {
            // The "All" row is recognised by its title, compared with the localized string while
            // ignoring case.
            if (viewHolder.tvChannelTitle.text.toString().equals(context.resources.getString(R.string.all), true)) {
                viewHolder.cbChannel.isChecked = !viewHolder.cbChannel.isChecked
                for (data in urlList)
                    data.isSelected = viewHolder.cbChannel.isChecked
            } else {
                viewHolder.cbChannel.isChecked = !viewHolder.cbChannel.isChecked
                urlList[position].isSelected = viewHolder.cbChannel.isChecked
                // With 3 channels all checked, unchecking one leaves 2 selected against 3, so the
                // row at index 0 is unchecked; checking it again makes the counts equal and
                // rechecks that row.
                urlList[0].isSelected = getSelectedChannels().first.size == alChannelList.size
            }
            notifyDataSetChanged()
        }
    }

    fun getSelectedChannels(): Pair<ArrayList<String>, ArrayList<VideoData>> {
        val channelList = arrayListOf<String>()
        val videoDataList = arrayListOf<VideoData>()
        // The second list is a new list holding the same VideoData objects as urlList, including
        // the "All" row.
        videoDataList.addAll(urlList)
        for (data in alChannelList) {
            if (data.isSelected)
                channelList.add(data.channelNumber)
        }
        return Pair(channelList, videoDataList)
    }

    /**
     * Keeps the caller's list and inserts the "All" row into it, unless its first row already is
     * that row. An empty list throws at urlList[0].
     */
    fun addData(urlList: ArrayList<VideoData>) {
        this.urlList = urlList
        alChannelList.addAll(urlList)
        if (!urlList[0].channelTitle.equals(context.getString(R.string.all), true)) {
            val videoData = VideoData()
            videoData.videoUrl = ""
            videoData.channelTitle = context.getString(R.string.all)
            // This is computed before the new row is inserted, so only channel rows are counted,
            // and "All" starts checked only if every one of them is selected.
            videoData.isSelected = getSelectedChannels().first.size == alChannelList.size
            this.urlList.add(0, videoData)
        } else
            alChannelList.remove(urlList[0])
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvChannelTitle: TextView = itemView.findViewById(R.id.tvChannelTitle)
        var cbChannel: CheckBox = itemView.findViewById(R.id.cbChannel)
        var viewChannelSelection: View = itemView.findViewById(R.id.viewChannelSelection)
        var viewDivider: View = itemView.findViewById(R.id.viewDivider)
    }
}
