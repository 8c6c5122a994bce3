/*
 * Renders a vertical timeline with one row per TimelineItem, showing its time, time unit, event
 * title and message. Each row also has a connector line and a marker chosen from the item's
 * status. addData replaces the stored list. clear empties that same list in place and insertData
 * appends to it, and each of the three then redraws every row. On every bind, bindView writes the
 * row's index into the item's addId. It also posts a padding change so the first and last rows get
 * extra space at the top and bottom.
 */
package welratec.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import welratec.btrackparent.R
import welratec.model.TimelineItem

class TimelineAdapter(private val mContext: Context) :
    RecyclerView.Adapter<TimelineAdapter.TimelineAdapterViewHolder>() {

    /**
     * Internal, so other code in the module can read or replace it. It starts empty.
     */
    internal var timelineList: ArrayList<TimelineItem> = arrayListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimelineAdapterViewHolder {
        return TimelineAdapterViewHolder(
            LayoutInflater.from(mContext).inflate(R.layout.lay_timeline, parent, false)
        )
    }

    override fun onBindViewHolder(holder: TimelineAdapterViewHolder, position: Int) {
        // bindView indexes timelineList with this position, so the position must be inside the
        // list's bounds.
        holder.bindView(holder.adapterPosition)
    }

    override fun getItemCount(): Int {
        return timelineList.size
    }

    /**
     * An inner class, so bindView can read the adapter's timelineList and mContext directly.
     */
    inner class TimelineAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var line: View = itemView.findViewById(R.id.line)
        var panelMain: ViewGroup = itemView.findViewById(R.id.panelMain)
        var tvTime: AppCompatTextView = itemView.findViewById(R.id.tvTime)
        private var tvTimeUnit: AppCompatTextView = itemView.findViewById(R.id.tvTimeUnit)
        private var tvTitle: AppCompatTextView = itemView.findViewById(com.welratec.btrackparent.R.id.tvTitle)
        private var tvMessage: AppCompatTextView = itemView.findViewById(R.id.tvMessage)
        private var timeLineDot: View = itemView.findViewById(R.id.timelineDot)
        private var timeLineImage: AppCompatImageView = itemView.findViewById(R.id.timelineImage)

        fun bindView(position: Int) {
            // addId is overwritten with the current index on each bind. For example, an item
            // appended by insertData to a list of 4 gets addId 4 once it is bound.
            timelineList[position].addId = position

            tvTime.text = timelineList[position].time
            tvTimeUnit.text = timelineList[position].timeFormat
            tvTitle.text = timelineList[position].event
            tvMessage.text = timelineList[position].message

            // show line in all rows except last row
            if (position == timelineList.size - 1) {
                // With 3 items, only position 2 hides the connector line.
                line.visibility = View.GONE
            } else {
                line.visibility = View.VISIBLE
            }

            // show timeline dot or icon
            when {
                // Statuses are compared ignoring case, so "TRIP_START" also matches; trip_start
                // and trip_end both show the flag icon.
                timelineList[position].status.equals(
                    "trip_start",
                    ignoreCase = true
                ) -> {
                    timeLineDot.visibility = View.GONE
                    timeLineImage.visibility = View.VISIBLE
                    timeLineImage.setImageDrawable(
                        ContextCompat.getDrawable(
                            mContext,
                            R.drawable.ic_timeline_flag
                        )
                    )
                }
                timelineList[position].status.equals(
                    "trip_end",
                    ignoreCase = true
                ) -> {
                    timeLineDot.visibility = View.GONE
                    timeLineImage.visibility = View.VISIBLE
                    timeLineImage.setImageDrawable(
                        ContextCompat.getDrawable(
                            mContext,
                            R.drawable.ic_timeline_flag
                        )
                    )
                }
                // An at_school status shows the school icon instead of the dot.
                timelineList[position].status.equals(
                    "at_school",
                    ignoreCase = true
                ) -> {
                    timeLineDot.visibility = View.GONE
                    timeLineImage.visibility = View.VISIBLE
                    timeLineImage.setImageDrawable(
                        ContextCompat.getDrawable(
                            mContext,
                            R.drawable.ic_timeline_school
                        )
                    )
                }
                else -> {
                    // Any other status, including an empty one, shows the plain dot and hides the
                    // image.
                    timeLineDot.visibility = View.VISIBLE
                    timeLineImage.visibility = View.GONE
                }
            }

            // The padding change runs in a runnable posted to the panel's message queue, so it
            // takes effect after this bind returns.
            panelMain.post {

                // Values are in pixels. With a single item, position 0 is also the last row, but
                // this branch wins, so the row gets only top padding.
                if (position == 0) {
                    panelMain.setPadding(0, 64, 0, 0)
                } else if (position == (timelineList.size - 1)) {
                    panelMain.setPadding(0, 0, 0, 64)
                } else {
                    // Middle rows are reset to zero so a recycled holder does not keep padding
                    // from an earlier first or last position.
                    panelMain.setPadding(0, 0, 0, 0)
                }
            }
        }
    }


    fun addData(data: ArrayList<TimelineItem>) {
        timelineList = data
        notifyDataSetChanged()
    }

    /**
     * Empties the stored list in place, so the list object last passed to addData is emptied as
     * well.
     */
    fun clear() {
        timelineList.clear()
        notifyDataSetChanged()
    }

    /**
     * The full refresh also rebinds the former last row, whose connector line then becomes
     * visible.
     */
    fun insertData(timelineItem: TimelineItem) {
        timelineList.add(timelineItem)
        notifyDataSetChanged()
    }
}
