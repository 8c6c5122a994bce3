/*
 * Lists the stop points of the first PointItem it holds, marks one point as selected and reports
 * taps through OnClickListener. addItem replaces the source list. getItemCount and
 * onBindViewHolder both read only alPoints[0].studentPoints. setSelectedPointId stores the id that
 * each point is compared against when its row is bound.
 */
package welratec.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import welratec.btrackparent.R
import welratec.model.PointItem

class PointAdapter(private val mContext: Context, private val objOnClickListener: OnClickListener) :
    RecyclerView.Adapter<PointAdapter.ViewHolder>() {

    private var alPoints = arrayListOf<PointItem>()
    /**
     * Compared with pointId.toInt() on each bind; a change affects only rows bound after it.
     */
    private var selectedPointId: Int = 0

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvPointName: AppCompatTextView = itemView.findViewById(com.welratec.btrackparent.R.id.tvPointName)
        var tvPointAddress: AppCompatTextView = itemView.findViewById(com.welratec.btrackparent.R.id.tvPointAddress)
        var ivPoint: ImageView = itemView.findViewById(R.id.ivPoint)
        var layPoint: ViewGroup = itemView.findViewById(R.id.layPoint)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(mContext)
                .inflate(R.layout.lay_row_point_list, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions index the first PointItem's studentPoints; any later entries in alPoints are
        // never shown.
        val pointItem = alPoints[0].studentPoints[position]
        // The generic icon is set first so a recycled row does not keep an earlier icon. Selection
        // outranks the "start" and "end" icons, whose names match case-insensitively.
        holder.ivPoint.setImageResource(R.drawable.ic_point_list)
        if (selectedPointId == pointItem.pointId.toInt()) {
            holder.ivPoint.setImageResource(R.drawable.ic_select)
        } else {
            if (pointItem.pointName.equals("start", true)) {
                holder.ivPoint.setImageResource(R.drawable.ic_start)
            } else if (pointItem.pointName.equals("end", true)) {
                holder.ivPoint.setImageResource(R.drawable.ic_end)
            }
        }

        holder.tvPointName.text = pointItem.pointName
        holder.tvPointAddress.text = pointItem.location
        holder.layPoint.setOnClickListener {
            // Passes the whole first PointItem along with the tapped point.
            objOnClickListener.onPointClick(alPoints[0], pointItem)
        }
    }

    override fun getItemCount(): Int {
        // Returning 0 for an empty list keeps onBindViewHolder from indexing alPoints[0].
        return if (alPoints.size > 0) alPoints[0].studentPoints.size else 0
    }

    fun addItem(alPoints: ArrayList<PointItem>) {
        this.alPoints = alPoints
        notifyDataSetChanged()
    }

    interface OnClickListener {
        fun onPointClick(pointItem: PointItem, item: PointItem.StudentPoints)
    }

    /**
     * Does not call notifyDataSetChanged, so rows already shown keep their icons until they are
     * rebound.
     */
    fun setSelectedPointId(selectedPointId: Int) {
        this.selectedPointId = selectedPointId
    }
}
