/*
 * Shows one row per bus entry of a student summary, each with its bus number, a validity range and
 * an emergency marker. The host hands over the whole list through addData, which swaps the backing
 * list and redraws every row. onCreateViewHolder inflates the row layout, and ViewHolder caches
 * its three text views so onBindViewHolder only has to fill them.
 */
package welratec.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import welratec.btrackparent.R
import welratec.extra.DateUtility
import welratec.model.StudentSummaryItem

class BusInfoAdapter(private val mContext: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced wholesale by addData, and it is the caller's list itself, not a copy.
     */
    private var alBusInfoList = ArrayList<StudentSummaryItem.BusInfo>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(mContext)
                .inflate(R.layout.lay_bus_info_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as ViewHolder
        val busInfo = alBusInfoList[position]
        viewHolder.tvBusNum.text = busInfo.busNum

        // The text is written in two steps: first the from-label and date, then an append of " - "
        // with the to-label and date. Each row's text therefore reads from, date, dash, to, date.
        viewHolder.tvValidFromTo.text =
            mContext.getString(R.string.valid_from).plus(" ")
                .plus(DateUtility.getFormatDate(" dd-MMM-yyyy", busInfo.validFrom))
        viewHolder.tvValidFromTo.append(
            " - ".plus(mContext.getString(R.string.valid_to)).plus(" ")
                .plus(if (busInfo.validTo > 0) DateUtility.getFormatDate(
                    " dd-MMM-yyyy",
                    busInfo.validTo
                ) else "--")
        )

        // Both branches set the visibility because holders are recycled. GONE rather than
        // INVISIBLE collapses the marker's space on non-emergency rows.
        if (busInfo.isEmergency) {
            viewHolder.tvEmergencyBus.visibility = View.VISIBLE
        } else {
            viewHolder.tvEmergencyBus.visibility = View.GONE

        }
    }

    override fun getItemCount(): Int {
        return alBusInfoList.size
    }

    fun addData(item: ArrayList<StudentSummaryItem.BusInfo>) {
        alBusInfoList = item
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvBusNum: AppCompatTextView = itemView.findViewById(R.id.tvBusNum)
        var tvEmergencyBus: AppCompatTextView = itemView.findViewById(R.id.tvEmergencyBus)
        var tvValidFromTo: AppCompatTextView = itemView.findViewById(R.id.tvValidFromTo)
    }
}
