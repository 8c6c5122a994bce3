/*
 * Shows a list of trips, each row with the trip name, an icon that marks whether the student is
 * allocated to it, and a nested list of the trip's schedules drawn by TripScheduleInfoAdapter. The
 * caller fills the list through addData, which swaps in the given list and redraws every row. A
 * tap on a row goes to the OnClickListener given to the constructor. The two setters only store a
 * configure list and a student id on the adapter.
 */
package welratec.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import welratec.btrackparent.R
import welratec.model.ConfigureItem
import welratec.model.TripItem

class TripAdapter(
    private val mContext: Context,
    private val objOnClickListener: OnClickListener
) :
    RecyclerView.Adapter<TripAdapter.ViewHolder>() {


    /**
     * Replaced as a whole by addData, never merged; onBindViewHolder indexes it directly by
     * adapter position.
     */
    private var tripList: ArrayList<TripItem.TripInfo> = arrayListOf()
    private var configureItemList: ArrayList<ConfigureItem> = arrayListOf()
    private var studentId: String = ""
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(mContext)
                .inflate(R.layout.lay_row_trip_list, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val tripInfo = tripList[position]
        // Only allocated trips get the save-point icon; others the layout's arrow.
        if (tripInfo.isStudentAllocated) {
            holder.ivTrip.setImageDrawable(
                ContextCompat.getDrawable(
                    mContext,
                    R.drawable.ic_save_point
                )
            )
        } else {
            holder.ivTrip.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_next_grey))
        }
        holder.tvTripName.text = tripInfo.tripName

        // The nested schedule list is set up only when the trip has schedules, and emptied
        // otherwise. Each bind creates a fresh adapter and layout manager.
        if (tripInfo.scheduleInfo.size > 0) {
            // The school contact number is passed down with the trip; an empty number becomes
            // "--", the same marker TripBusInfoAdapter.moveToDialer treats like an empty number.
            val tripScheduleInfoAdapter = TripScheduleInfoAdapter(mContext)
            holder.rvScheduleList.layoutManager = LinearLayoutManager(mContext)
            holder.rvScheduleList.adapter = tripScheduleInfoAdapter
            tripScheduleInfoAdapter.addData(
                tripInfo,
                tripInfo.studentInfo?.schoolContactNo!!.ifEmpty { "--" })
        } else {
            // Clearing the adapter stops a recycled holder from still showing the schedules of the
            // trip it last displayed.
            holder.rvScheduleList.adapter = null
        }

        // Set again on every bind so the lambda captures this row's trip rather than the one a
        // recycled holder showed before.
        holder.layTrip.setOnClickListener {
            objOnClickListener.onTripClick(tripInfo)
        }

    }

    override fun getItemCount() = tripList.size

    /**
     * Keeps the caller's list reference, so later changes the caller makes to it appear only after
     * another notify call.
     */
    fun addData(infoArrayList: ArrayList<TripItem.TripInfo>) {
        tripList = infoArrayList
        notifyDataSetChanged()
    }

    /**
     * Views are looked up once per holder and reused across every bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var layTrip: ViewGroup = itemView.findViewById(R.id.layTrip)
        var tvTripName: AppCompatTextView = itemView.findViewById(R.id.tvTripName)
        var ivTrip: ImageView = itemView.findViewById(R.id.ivTrip)
        var rvScheduleList: RecyclerView = itemView.findViewById(R.id.rvScheduleList)
    }

    /**
     * Implemented by the screen that hosts the list to react to a trip row being tapped.
     */
    interface OnClickListener {
        fun onTripClick(tripItem: TripItem.TripInfo)
    }

    fun setConfigureItemList(configureItemList: ArrayList<ConfigureItem>) {
        this.configureItemList = configureItemList
    }

    fun setStudentId(studentId: String) {
        this.studentId = studentId
    }
}
