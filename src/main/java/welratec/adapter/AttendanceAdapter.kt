/*
 * Shows one attendance summary row for each student or for each vehicle, and both use the same row
 * layout. mStatus decides which list getItemCount counts and which list bindData reads.
 * addStudentData and addVehicleData each replace their own list and set that mode in the same
 * call. Student rows label their counts present/absent or visited/missed by isRfid, while vehicle
 * rows use visited/not visited and a fixed bus drawable. A tap on a row's summary area goes to the
 * optional listener with the adapter position.
 */
package welratec.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mikhaellopez.circularimageview.CircularImageView
import welratec.btrackparent.R
import welratec.extra.ImageHelper
import welratec.model.StudentSummaryItem
import welratec.model.VehicleSummaryItem
import welratec.widget.RecyclerViewClickListener

class AttendanceAdapter(
    private val mContext: Context,
    private val recyclerViewClickListener: RecyclerViewClickListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * true selects the student list and false selects the vehicle list. It starts false, so before
     * any add call only the vehicle list is counted.
     */
    private var mStatus: Boolean = false

    private var alStudentSummary = ArrayList<StudentSummaryItem>()
    private var alVehicleSummary = ArrayList<VehicleSummaryItem>()

    /**
     * Ignores viewType, so every row gets the same holder type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(mContext).inflate(R.layout.lay_list_item, parent, false)
        return StudentAttendanceAdapterViewHolder(
            view
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is StudentAttendanceAdapterViewHolder -> {
                // Passes the holder's adapter position, which bindData uses as an index into
                // whichever list mStatus selects.
                holder.bindData(holder.adapterPosition)
            }
        }
    }

    /**
     * Replaces only the student list, so any vehicle list stays; getItemCount counts the list
     * that mStatus picks.
     */
    fun addStudentData(arrayList: ArrayList<StudentSummaryItem>, status: Boolean) {
        this.alStudentSummary = arrayList
        this.mStatus = status
        notifyDataSetChanged()
    }

    /**
     * Replaces only the vehicle list and keeps any student list. Pass status false for these rows
     * to be shown.
     */
    fun addVehicleData(arrayList: ArrayList<VehicleSummaryItem>, status: Boolean) {
        this.alVehicleSummary = arrayList
        this.mStatus = status
        notifyDataSetChanged()
    }

    /**
     * Empties both lists in place. The add methods store the caller's lists themselves, so this
     * also empties those lists. mStatus is left as it was.
     */
    fun clear() {
        alStudentSummary.clear()
        alVehicleSummary.clear()
        notifyDataSetChanged()
    }

    /**
     * Counts the list that mStatus picks, the same one bindData reads.
     */
    override fun getItemCount(): Int {
        var size = 0
        if (mStatus && alStudentSummary.size > 0) {
            size = alStudentSummary.size
        }
        if (!mStatus && alVehicleSummary.size > 0) {
            size = alVehicleSummary.size
        }
        // Example: mStatus false with 0 vehicles and 4 students returns 0, because vehicle mode
        // never reads the student list.
        return size
    }

    inner class StudentAttendanceAdapterViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val  tvPresent = itemView.findViewById(com.welratec.btrackparent.R.id.tvPresent) as AppCompatTextView
        private val  tvAbsent = itemView.findViewById(com.welratec.btrackparent.R.id.tvAbsent) as AppCompatTextView
        private val  tvHoliday = itemView.findViewById(com.welratec.btrackparent.R.id.tvHoliday) as AppCompatTextView
        private val  imgProfile = itemView.findViewById(com.welratec.btrackparent.R.id.ivProfile) as CircularImageView
        private val  tvName = itemView.findViewById(com.welratec.btrackparent.R.id.tvName) as AppCompatTextView
        private val  tvPresentText = itemView.findViewById(com.welratec.btrackparent.R.id.tvPresentText) as AppCompatTextView
        private val  tvAbsentText = itemView.findViewById(com.welratec.btrackparent.R.id.tvAbsentText) as AppCompatTextView
        private val  tvHolidayText = itemView.findViewById(com.welratec.btrackparent.R.id.tvHolidayText) as AppCompatTextView
        private val  layHistorySummary = itemView.findViewById(R.id.layHistorySummary) as ViewGroup

        override fun onClick(v: View) {
            // Does nothing when no listener was given. adapterPosition is read at tap time, so it
            // matches the row's current place.
            recyclerViewClickListener?.onRecycleViewItemClick(
                v,
                adapterPosition
            )
        }

        init {
            // The click is wired once, when the holder is created, and not again on each bind.
            layHistorySummary.setOnClickListener(this)
        }

        fun bindData(position: Int) {
            // Student Data
            if (mStatus) {
                val item = alStudentSummary[position]
                tvName.text = item.studentName
                // The counts are shown exactly as the item holds them, with no formatting.
                tvPresent.text = item.presentCount
                tvAbsent.text = item.absentCount
                tvHoliday.text = item.holidayCount

                if (item.isRfid) {
                    tvPresentText.text = mContext.getString(R.string.present)
                    tvAbsentText.text = mContext.getString(R.string.absent)
                } else {
                    tvPresentText.text = mContext.getString(R.string.visited)
                    tvAbsentText.text = mContext.getString(R.string.missed)
                }

                // Every label is set on each bind because recycled rows can come from the other
                // mode or the other isRfid case.
                tvHolidayText.text = mContext.getString(R.string.holiday)

                ImageHelper.loadChildImage(
                    mContext, imgProfile, item.studentName,
                    item.image
                )
            } else {
                // Vehicle Data
                val item = alVehicleSummary[position]
                tvName.text = item.vehicleNo
                tvPresent.text = item.visitedPointCount
                tvAbsent.text = item.notVisitedPointCount
                tvHoliday.text = item.holidayCount
                tvPresentText.text = mContext.getString(R.string.visited)
                tvAbsentText.text = mContext.getString(R.string.not_visited)
                tvHolidayText.text = mContext.getString(R.string.holiday)

                // Replaces any student picture a recycled row still shows with the fixed bus
                // drawable.
                imgProfile.setImageDrawable(
                    ContextCompat.getDrawable(
                        mContext,
                        R.drawable.ic_bus_report
                    )
                )
            }

        }
    }
}
