/*
 * Presents month names as a single-choice list of radio buttons. checkedPosition is the only
 * selection state. Each bind checks the button whose row equals it, and a tap stores the tapped
 * row and rebinds every row so the previous choice clears. For example, if row 0 is checked and
 * row 3 is tapped, checkedPosition becomes 3 and row 0 is redrawn unchecked.
 */
package welratec.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.recyclerview.widget.RecyclerView
import welratec.btrackparent.R

class ChangeMonthAdapter(private val mContext: Context) :
    RecyclerView.Adapter<ChangeMonthAdapter.ChangeMonthAdapterViewHolder>() {

    /**
     * This is public, so the host can read or preset the chosen row. addData does not reset it, so
     * after a shorter list is loaded, no row may be checked.
     */
    var checkedPosition: Int = 0
    private var alMonthName = ArrayList<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChangeMonthAdapterViewHolder {
        return ChangeMonthAdapterViewHolder(
            LayoutInflater.from(mContext)
                .inflate(R.layout.lay_select_month, parent, false)
        )
    }

    override fun onBindViewHolder(
        viewHolder: ChangeMonthAdapterViewHolder,
        position: Int
    ) {
        viewHolder.rbMonthName.text = alMonthName[position]
        viewHolder.rbMonthName.isChecked = checkedPosition == position
        viewHolder.rbMonthName.setOnClickListener {
            // Reads the holder's current position at click time rather than the bound position.
            checkedPosition = viewHolder.adapterPosition
            // A full rebind is used because the previously checked row may be off screen or bound
            // to another holder.
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return alMonthName.size
    }

    fun addData(monthNames: ArrayList<String>) {
        alMonthName = monthNames
        notifyDataSetChanged()
    }

    class ChangeMonthAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var rbMonthName: AppCompatRadioButton = itemView.findViewById(R.id.rbMonthName)
    }
}
