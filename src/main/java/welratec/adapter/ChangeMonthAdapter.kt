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
     * Index of the checked month. It starts at 0, so the first month is checked until the user
     * picks another.
     */
    var adapterPosition: Int = 0
    private var alMonthName = ArrayList<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChangeMonthAdapterViewHolder {
        return ChangeMonthAdapterViewHolder(
            LayoutInflater.from(mContext)
                .inflate(R.layout.lay_select_month, parent, false)
        )
    }

    override fun onBindViewHolder(
        viewHolder: ChangeMonthAdapterViewHolder,
        i: Int
    ) {
        viewHolder.rbMonthName.text = alMonthName[i]
        // Set on every bind because recycled radio buttons keep their old checked state.
        viewHolder.rbMonthName.isChecked = adapterPosition == i
        viewHolder.rbMonthName.setOnClickListener {
            // Reads the holder's current position at click time rather than the bound i.
            adapterPosition = viewHolder.adapterPosition
            // Rebinds every row so the previously checked month unchecks, giving single choice.
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return alMonthName.size
    }

    fun addData(item: ArrayList<String>) {
        alMonthName = item
        notifyDataSetChanged()
    }

    class ChangeMonthAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var rbMonthName: AppCompatRadioButton = itemView.findViewById(R.id.rbMonthName)
    }
}
