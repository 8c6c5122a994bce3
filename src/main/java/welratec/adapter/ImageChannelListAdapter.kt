/*
 * Lists channel titles as text rows and reports the index of a tapped title to the listener given
 * at construction. addData swaps in a new list and clear empties the current one, and both redraw
 * every row.
 */
package welratec.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import welratec.btrackparent.R

class ImageChannelListAdapter(val context: Context, private val onChannelClickListener: OnChannelClickListener) : RecyclerView.Adapter<ImageChannelListAdapter.ViewHolder>() {
    private var channelList = ArrayList<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.lay_image_channel_list_item, parent, false))
    }

    override fun getItemCount(): Int {
        return channelList.size
    }

    /**
     * The click listener is set on each bind, so it always reports the row's current position.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.tvChannelTitle.text = channelList[position]

        viewHolder.tvChannelTitle.setOnClickListener {
            // The index refers to the list passed to addData, so the listener should look it up in
            // that same list.
            onChannelClickListener.onChannelClick(position)
        }
    }

    fun addData(channelList: ArrayList<String>) {
        // Keeps the caller's list itself, so a later clear() also empties the caller's list.
        this.channelList = channelList
        notifyDataSetChanged()
    }

    fun clear() {
        channelList.clear()
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvChannelTitle: AppCompatTextView = itemView.findViewById(com.welratec.btrackparent.R.id.tvChannelTitle)

    }

    /**
     * Called with the zero-based position of the tapped title.
     */
    interface OnChannelClickListener {
        fun onChannelClick(channelNum: Int)
    }
}
