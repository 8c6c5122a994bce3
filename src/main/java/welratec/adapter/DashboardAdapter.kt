/*
 * Shows one row per student with a photo, a "name - status" line and a bus status line, and sends
 * a tapped row's item to the hosting fragment. addItem replaces the list, gives each new student
 * id a htOldData entry in the remain state, and refreshes every row. bindView reads and updates
 * that entry, so the photo load is skipped when a holder is rebound to the same student with an
 * unchanged last-updated value. The fragment passed in must implement OnNextClickListener, because
 * the click handler casts it to that type.
 */
package welratec.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.mikhaellopez.circularimageview.CircularImageView

import java.util.Hashtable

import welratec.btrackparent.R
import welratec.extra.ImageHelper
import welratec.model.DashboardItem

/**
 * The fragment receives row taps. The context is used to inflate rows, load animations, read
 * colours and load images.
 */
class DashboardAdapter(private val fragment: Fragment, private val context: Context) : RecyclerView.Adapter<DashboardAdapter.ViewHolder>() {
    /**
     * Holds the list handed to addItem, not a copy, and is indexed by adapter position.
     */
    private var alDashboard = ArrayList<DashboardItem>()
    private var objOnNextClickListener: OnNextClickListener? = null

    // Per student id: image load state and the last-updated value the image was loaded for
    private val htOldData = Hashtable<String, Array<String>>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.lay_dashboard, parent, false))
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(holder.adapterPosition)
        // A new listener is set on each bind, so the recycled view always reports the item for its
        // current position.
        holder.panelMain.setOnClickListener {
            // Throws ClassCastException on tap if the fragment does not implement
            // OnNextClickListener.
            objOnNextClickListener = fragment as OnNextClickListener
            // A trip that is over on an allocated bus shakes the status text. The tap is still
            // passed on below.
            if (alDashboard[position].isTripOver && alDashboard[position].isAllocated) {
                val shake = AnimationUtils.loadAnimation(context, R.anim.shake)
                holder.tvBusStatus.startAnimation(shake)
            }

            objOnNextClickListener!!.onNextClick(alDashboard[position])
        }
    }

    override fun getItemCount(): Int {
        return alDashboard.size
    }

    /**
     * Ids already in htOldData keep their state. For example, a new "s1" is stored as ["remain",
     * "t1"], and its first bind loads the photo and stores ["load", "t1"]. A later list with "t2"
     * leaves the entry as it is, so the next bind sees that "t2" differs from "t1" and reloads.
     */
    fun addItem(alDashboard: ArrayList<DashboardItem>) {
        this.alDashboard = alDashboard
        for (i in alDashboard.indices) {
            if (!htOldData.containsKey(alDashboard[i].getStudentId())) {
                htOldData.put(alDashboard[i].getStudentId()!!, arrayOf(TYPE_REMAIN, alDashboard[i].getLastUpdated()))
            }
        }
        // Refreshes every row, because the table does not say which items changed.
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgProfile: CircularImageView = itemView.findViewById<CircularImageView>(com.welratec.btrackparent.R.id.ivProfile)
        var imgNext: AppCompatImageView = itemView.findViewById(R.id.ivNext)
        internal var line: View = itemView.findViewById(R.id.line)
        internal var tvName: AppCompatTextView = itemView.findViewById<AppCompatTextView>(com.welratec.btrackparent.R.id.tvName)
        internal var tvBusStatus: AppCompatTextView = itemView.findViewById(R.id.tvBusStatus)
        internal var panelMain: ViewGroup = itemView.findViewById(R.id.layMain)
        // The student whose photo this row's view holds.
        private var shownStudentId: String? = null

        fun bindView(position: Int) {
            val student = alDashboard[position]

            // Ids in the table follow three cases. An image of "0" loads on every bind and resets
            // the state to remain. The remain state loads once and switches to load. The load
            // state reloads only when the last-updated value differs (compared
            // case-insensitively) or the row last showed another student. Otherwise the load call
            // is skipped.
            if (htOldData.containsKey(student.getStudentId())) {
                if (student.getImage() == "0") {
                    htOldData.put(student.getStudentId()!!, arrayOf(TYPE_REMAIN, student.getLastUpdated()))
                    ImageHelper.loadChildImage(context, imgProfile, student.getStudentName()!!, student.getImage())
                } else {
                    val data = htOldData[student.getStudentId()]
                    if (data!![0].equals(TYPE_REMAIN, ignoreCase = true)) {
                        ImageHelper.loadChildImage(context, imgProfile, student.getStudentName()!!, student.getImage())
                        htOldData.put(student.getStudentId()!!, arrayOf(TYPE_LOAD, student.getLastUpdated()))
                    } else if (data[0].equals(TYPE_LOAD, ignoreCase = true)) {
                        if (!data[1].equals(student.getLastUpdated(), ignoreCase = true) || shownStudentId != student.getStudentId()) {
                            ImageHelper.loadChildImage(context, imgProfile, student.getStudentName()!!, student.getImage())
                            htOldData.put(student.getStudentId()!!, arrayOf(TYPE_LOAD, student.getLastUpdated()))
                        }
                    }
                }
            } else {
                // Ids never passed through addItem have no entry, so their photo loads on every
                // bind.
                ImageHelper.loadChildImage(context, imgProfile, student.getStudentName()!!, student.getImage())
            }
            // Set after the load decision, so the next bind of this holder can tell whether it
            // last showed a different student.
            shownStudentId = student.getStudentId()
            tvName.text = student.getStudentName() + " - " + student.getStudentStatus()
            // Unallocated students get red status text, and the else branch resets the colour
            // because holders are reused.
            if (!student.isAllocated()) {
                tvBusStatus.setTextColor(ContextCompat.getColor(context, R.color.redColor))
            } else {
                tvBusStatus.setTextColor(ContextCompat.getColor(context, R.color.tab_deselect_text_color))
            }
            tvBusStatus.text = student.getBusStatus()
            // Only the row at index 4 hides its divider. The else branch restores it on recycled
            // views.
            if (position == 4) {
                line.visibility = View.INVISIBLE
            } else {
                line.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Implemented by the fragment given to the constructor, and called with the tapped row's item.
     */
    interface OnNextClickListener {
        fun onNextClick(dashboardItem: DashboardItem)
    }

    /**
     * The state strings are compared case-insensitively in bindView.
     */
    companion object {
        private const val TYPE_LOAD = "load"

        private const val TYPE_REMAIN = "remain"
    }
}
