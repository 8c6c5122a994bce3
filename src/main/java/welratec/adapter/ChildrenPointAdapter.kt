/*
 * Lists a parent's children with photo and name, and beneath each, the trips and chosen pickup
 * points. The trip data comes from a separate configure list matched by studentId. addItem sets
 * the children and redraws. setConfigureItemList only stores the configure data and does not
 * notify, so it has to be called before addItem, or before some other refresh, for the trip text
 * to appear. Row taps go back to the host through OnClickListener, carrying the tapped child's
 * item.
 */
package welratec.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mikhaellopez.circularimageview.CircularImageView
import welratec.btrackparent.R
import welratec.extra.ImageHelper
import welratec.model.ChildPointItem
import welratec.model.ConfigureItem

class ChildrenPointAdapter(
    private val context: Context,
    private val objOnClickListener: OnClickListener,
) :
    RecyclerView.Adapter<ChildrenPointAdapter.ViewHolder>() {

    /**
     * Supplies both the row count and each row's content. It is replaced by addItem and is never
     * copied.
     */
    private var alChildren = ArrayList<ChildPointItem>()
    /**
     * Scanned in full on every bind. Entries for students not in alChildren are simply never
     * matched.
     */
    private var configureItemList = ArrayList<ConfigureItem>()

    /**
     * Implemented by the host to react when a child row is tapped.
     */
    interface OnClickListener {
        fun onChildrenClick(item: ChildPointItem)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvChildName: AppCompatTextView = itemView.findViewById(com.welratec.btrackparent.R.id.tvChildName)
        var ivChild: CircularImageView = itemView.findViewById(com.welratec.btrackparent.R.id.ivChild)
        var tvPointAddress: AppCompatTextView = itemView.findViewById(com.welratec.btrackparent.R.id.tvPointAddress)
        var layChildren: ViewGroup = itemView.findViewById(R.id.layChildren)
        var btnPoint: ImageButton = itemView.findViewById(R.id.btnPoint)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context)
                .inflate(R.layout.lay_row_point_children, parent, false)
        )
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        // List each trip with the pickup point selected for this child
        val sb = StringBuilder()
        // Every configure entry whose studentId matches this child adds its trips. If several
        // entries match, all their trips accumulate in sb. Colour and text keep the layout's
        // empty look unless at least one entry matches.
        viewHolder.tvPointAddress.setTextColor(ContextCompat.getColor(context, R.color.colorText))
        viewHolder.tvPointAddress.text = sb
        // Example: a child with studentId 7 and one matching entry, whose trips are Morning at
        // point A and Evening at point B, shows "Morning : A" and "Evening : B" as two lines. Each
        // line, including the last, is followed by a line break.
        for (i in 0 until configureItemList.size) {
            if (alChildren[position].studentId == configureItemList[i].studentId) {

                for (index in configureItemList[i].childTripInfoList.indices) {
                    sb.append(configureItemList[i].childTripInfoList[index].tripName)
                    sb.append(" : ").append(configureItemList[i].childTripInfoList[index].selectedPointLocation)
                    sb.append("\n")
                }
                // Matched rows switch to this colour. The reset above the loop returns recycled
                // holders to the default colour first.
                viewHolder.tvPointAddress.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.tab_deselect_text_color
                    )
                )
                viewHolder.tvPointAddress.text = sb
            }
        }
        ImageHelper.loadChildImage(context,viewHolder.ivChild,alChildren[position].studentName,alChildren[position].studentImage)
        viewHolder.tvChildName.text = alChildren[position].studentName
        // position is captured at bind time, so the tap reports the child found at that index in
        // alChildren when the tap happens.
        viewHolder.layChildren.setOnClickListener {
            objOnClickListener.onChildrenClick(alChildren[position])
        }
    }

    override fun getItemCount(): Int {
        return alChildren.size
    }

    fun addItem(alChildren: ArrayList<ChildPointItem>) {
        this.alChildren = alChildren
        notifyDataSetChanged()
    }

    /**
     * Does not call notifyDataSetChanged, so rows already drawn keep their old trip text until
     * they are rebound.
     */
    fun setConfigureItemList(configureItemList: ArrayList<ConfigureItem>) {
        this.configureItemList = configureItemList
    }
}
