/*
 * Displays each schedule entry of one trip as a row with pickup and drop times, active weekdays
 * and a nested list of buses. addData must run before the list is laid out: it stores the trip and
 * the school contact number, and getItemCount reads the lateinit trip, so an earlier call would
 * throw. Each bind reads the entry at its position and shows or hides the pickup and drop sections
 * by the trip-wide flags. setScheduleDays then marks the weekdays, and a fresh TripBusInfoAdapter
 * fills the bus list. Visibility and enabled states are set on both branches because row views are
 * recycled between positions.
 */
package welratec.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import welratec.btrackparent.R
import welratec.extra.Utility
import welratec.model.TripItem

class TripScheduleInfoAdapter(private val mContext: Context) : RecyclerView.Adapter<TripScheduleInfoAdapter.ViewHolder>() {

    /**
     * Its pickup and drop availability flags apply to every row alike, not to each entry
     * separately.
     */
    private lateinit var tripInfo: TripItem.TripInfo
    /**
     * Stays empty until addData is called, and is handed unchanged to each nested bus adapter.
     */
    private var schoolNumber: String = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TripScheduleInfoAdapter.ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.lay_row_schedule_list, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // One row per schedule entry, so an empty schedule list gives no rows at all.
        return tripInfo.scheduleInfo.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val scheduleInfo = tripInfo.scheduleInfo[position]
        val drop = scheduleInfo.drop
        val pickup = scheduleInfo.pickup

        // The section shows whenever the trip allows pickups, even if this entry's pickup is null,
        // in which case the three texts are set to null.
        if (tripInfo.isPickupAvailable) {
            holder.layPickup.visibility = View.VISIBLE
            holder.tvPickupDeparture.text = pickup?.startTimeString
            holder.tvPickupArrival.text = pickup?.endTimeString
            holder.tvPickupDuration.text = pickup?.duration
            // The icon is a generated placeholder lettered P in the pickup color, while drop rows
            // use D in the drop color.
            holder.ivTripTypePickup.setImageDrawable(
                Utility.getPlaceHolderText(
                    "P",
                    mContext,
                    R.color.colorPickup
                )
            )
        } else {
            holder.layPickup.visibility = View.GONE
        }

        if (tripInfo.isDropAvailable) {
            holder.layDrop.visibility = View.VISIBLE
            holder.tvDropDeparture.text = drop?.startTimeString
            holder.tvDropArrival.text = drop?.endTimeString
            holder.tvDropDuration.text = drop?.duration.toString()
            holder.ivTripTypeDrop.setImageDrawable(Utility.getPlaceHolderText("D", mContext, R.color.colorDrop))
        } else {
            holder.layDrop.visibility = View.GONE
        }

        setScheduleDays(holder, scheduleInfo)

        // The schedule's buses go into a nested list; its adapter and layout manager are created
        // anew on each bind and also receive the school contact number. No buses empty the list.
        if (scheduleInfo.busInfo.size > 0) {
            val tripBusInfoAdapter = TripBusInfoAdapter(mContext)
            holder.rvBusList.layoutManager = LinearLayoutManager(mContext)
            holder.rvBusList.adapter = tripBusInfoAdapter
            tripBusInfoAdapter.addData(scheduleInfo.busInfo, schoolNumber)
        } else {
            // Clears the adapter a recycled row may still hold from an earlier entry's buses.
            holder.rvBusList.adapter = null
        }
    }

    fun addData(tripInfoItem: TripItem.TripInfo, schoolContactNo: String) {
        tripInfo = tripInfoItem
        schoolNumber = schoolContactNo
        // Rebinds every row, since both the trip and the row count may have changed.
        notifyDataSetChanged()
    }

    /**
     * Enables and colors only the day buttons whose numbers appear in the list, after turning all
     * seven off as the layout has them; numbers outside 1 to 7 match no branch and are ignored.
     */
    private fun setScheduleDays(holder: ViewHolder, scheduleInfo: TripItem.TripInfo.ScheduleInfo) {
        // When pickup and drop are both available and present, the drop list replaces the pickup
        // one, so pickup days [2, 4] with drop days [6] enable only Friday. With neither, the list
        // stays empty and all seven days remain off.
        var scheduleDaysList = ArrayList<Int>()
        if (tripInfo.isPickupAvailable) {
            val pickup = scheduleInfo.pickup
            if (pickup != null) {
                scheduleDaysList = pickup.scheduleDays
            }
        }
        if (tripInfo.isDropAvailable) {
            val drop = scheduleInfo.drop
            if (drop != null) {
                scheduleDaysList = drop.scheduleDays
            }
        }
        // Resetting every button first keeps a recycled row from showing days enabled by the entry
        // it held before.
        for (rb in arrayOf(holder.rbSun, holder.rbMon, holder.rbTue, holder.rbWed, holder.rbThu, holder.rbFri, holder.rbSat)) {
            rb.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorDayOff))
            rb.isEnabled = false
        }
        // Day numbers run from 1 (Sunday) to 7 (Saturday)
        for (i in 0 until scheduleDaysList.size) {
            // A repeated day number just sets the same button again, with no other effect.
            when (scheduleDaysList[i]) {
                1 -> {
                    holder.rbSun.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
                    holder.rbSun.isEnabled = true
                }

                2 -> {
                    holder.rbMon.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
                    holder.rbMon.isEnabled = true
                }

                3 -> {
                    holder.rbTue.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
                    holder.rbTue.isEnabled = true
                }

                4 -> {
                    holder.rbWed.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
                    holder.rbWed.isEnabled = true
                }

                5 -> {
                    holder.rbThu.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
                    holder.rbThu.isEnabled = true
                }

                6 -> {
                    holder.rbFri.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
                    holder.rbFri.isEnabled = true
                }

                7 -> {
                    holder.rbSat.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
                    holder.rbSat.isEnabled = true
                }
            }
        }
    }

    /**
     * Looks up every child view once, when the row is created, so each bind only assigns values;
     * every id must exist in lay_row_schedule_list.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var layPickup: ViewGroup = itemView.findViewById(R.id.layPickup)
        var layDrop: ViewGroup = itemView.findViewById(R.id.layDrop)

        var tvPickupDeparture: AppCompatTextView = itemView.findViewById(R.id.tvPickupDeparture)
        var tvPickupDuration: AppCompatTextView = itemView.findViewById(R.id.tvPickupDuration)
        var tvPickupArrival: AppCompatTextView = itemView.findViewById(R.id.tvPickupArrival)
        var tvDropDeparture: AppCompatTextView = itemView.findViewById(R.id.tvDropDeparture)
        var tvDropDuration: AppCompatTextView = itemView.findViewById(R.id.tvDropDuration)
        var tvDropArrival: AppCompatTextView = itemView.findViewById(R.id.tvDropArrival)

        var ivTripTypePickup: ImageView = itemView.findViewById(R.id.ivTripTypePickup)
        var ivTripTypeDrop: ImageView = itemView.findViewById(R.id.ivTripTypeDrop)

        var rbMon: AppCompatRadioButton = itemView.findViewById(R.id.rbMon)
        var rbTue: AppCompatRadioButton = itemView.findViewById(R.id.rbTue)
        var rbWed: AppCompatRadioButton = itemView.findViewById(R.id.rbWed)
        var rbThu: AppCompatRadioButton = itemView.findViewById(R.id.rbThu)
        var rbFri: AppCompatRadioButton = itemView.findViewById(R.id.rbFri)
        var rbSat: AppCompatRadioButton = itemView.findViewById(R.id.rbSat)
        var rbSun: AppCompatRadioButton = itemView.findViewById(R.id.rbSun)

        var rvBusList: RecyclerView = itemView.findViewById(R.id.rvBusList)
    }
}
