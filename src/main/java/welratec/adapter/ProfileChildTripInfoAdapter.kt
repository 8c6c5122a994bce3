/*
 * Shows a child's trips as rows in a RecyclerView, each row with a nested list of that trip's
 * schedules. Nothing is shown until addData stores a list and redraws everything. onBindViewHolder
 * fills a row's texts from the TripInfo and picks the trip type label from the two availability
 * flags. It also hands the trip and the school phone number to a fresh TripScheduleInfoAdapter.
 * Taps on a row's edit button go back to the caller through OnClickListener, carrying that row's
 * TripInfo.
 */
package welratec.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import welratec.btrackparent.R
import welratec.model.TripItem

/**
 * mContext is used to inflate rows, read strings and build the nested adapters; objOnClickListener
 * receives every edit-button tap.
 */
class ProfileChildTripInfoAdapter(
    private val mContext: Context,
    private val objOnClickListener: OnClickListener
) : RecyclerView.Adapter<ProfileChildTripInfoAdapter.ViewHolder>() {

    /**
     * Starts empty, so getItemCount returns 0 until addData is called.
     */
    private var tripList: ArrayList<TripItem.TripInfo> = arrayListOf()

    /**
     * View Holder Class to handle Recycler View.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Views are looked up once when the holder is created and reused each time the holder is
        // rebound.
        var tvTripType: AppCompatTextView = itemView.findViewById(R.id.tvTripType)
        var ivEditPoint: ImageButton = itemView.findViewById(R.id.ivEditPoint)
        var tvPointName: AppCompatTextView = itemView.findViewById(com.welratec.btrackparent.R.id.tvPointName)
        var tvAddress: AppCompatTextView = itemView.findViewById(R.id.tvAddress)
        var tvReminder: AppCompatTextView = itemView.findViewById(R.id.tvReminder)
        var tvTripName: AppCompatTextView = itemView.findViewById(R.id.tvTripName)
        var rvTripSchedule: RecyclerView = itemView.findViewById(R.id.rvTripSchedule)
    }

    /**
     * Create View Holder Method of Recycler view which inflates Layout.
     *
     * @param parent   View Group
     * @param viewType value of view type.
     * @return ViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflate View
        val root = LayoutInflater.from(mContext).inflate(R.layout.lay_profile_child_trip_info, parent, false)
        return ViewHolder(root)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val tripInfo = tripList[position]

        holder.tvTripName.text = tripInfo.tripName
        holder.tvPointName.text = tripInfo.studentInfo?.studentPointName
        // An empty location string is shown as "--" instead of a blank field.
        holder.tvAddress.text =if (tripInfo.studentInfo?.studentPointLocation?.isEmpty()!!) "--" else tripInfo.studentInfo?.studentPointLocation

        // The distance is turned into text before formatting, so a distance of 2 fills the
        // km_before pattern with "2", and a null studentInfo fills it with "null".
        holder.tvReminder.text = String.format(mContext.getString(R.string.km_before), tripInfo.studentInfo?.reminderDistance.toString())

        // Both flags give the combined label and pickup alone gives the pickup label; every other
        // case shows the drop label, including when neither flag is set.
        if (tripInfo.isPickupAvailable && tripInfo.isDropAvailable) {
            holder.tvTripType.text = mContext.getString(R.string.pickup_drop_point)
        } else if (tripInfo.isPickupAvailable) {
            holder.tvTripType.text = mContext.getString(R.string.pickup_point)
        } else {
            holder.tvTripType.text = mContext.getString(R.string.drop_point)
        }

        // Each bind builds a new schedule adapter, or empties the nested list for a trip without
        // schedules, so a recycled row's nested list shows only this trip's schedule.
        if (tripInfo.scheduleInfo.size > 0) {
            val tripScheduleInfoAdapter = TripScheduleInfoAdapter(mContext)
            holder.rvTripSchedule.layoutManager = LinearLayoutManager(mContext)
            holder.rvTripSchedule.adapter = tripScheduleInfoAdapter

            // An empty school contact number is replaced by "--" before it reaches the schedule
            // rows.
            val schoolPhoneNo = tripInfo.studentInfo?.schoolContactNo!!.let {
                if (it.isEmpty()) "--" else it
            }

            tripScheduleInfoAdapter.addData(tripInfo, schoolPhoneNo)
        } else {
            holder.rvTripSchedule.adapter = null
        }

        // The listener is set again on each bind so that a recycled holder reports the trip it now
        // shows.
        holder.ivEditPoint.setOnClickListener {
            objOnClickListener.onTripClick(tripInfo)
        }

    }

    override fun getItemCount(): Int {
        return tripList.size
    }

    /**
     * Replaces the whole list, and notifyDataSetChanged rebinds every row.
     */
    fun addData(tripList: ArrayList<TripItem.TripInfo>) {
        this.tripList = tripList
        notifyDataSetChanged()
    }

    /**
     * Implemented by the caller to handle a tap on a trip's edit button.
     */
    interface OnClickListener {
        fun onTripClick(tripInfo: TripItem.TripInfo)
    }
}
