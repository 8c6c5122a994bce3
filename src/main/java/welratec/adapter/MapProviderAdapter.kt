/*
 * Shows map providers as a single-choice radio list, tracks the choice by mapId rather than by
 * row, and reports each new choice through onItemClick.
 */
package welratec.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.recyclerview.widget.RecyclerView
import welratec.btrackparent.R
import welratec.model.MapTypeItem

class MapProviderAdapter : RecyclerView.Adapter<MapProviderAdapter.MapHolder>() {
    var onItemClick: ((Int) -> Unit)? = null
    var selectedId = 0
    private var alMap = ArrayList<MapTypeItem>()

    inner class MapHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var rbMap: AppCompatRadioButton = itemView.findViewById(R.id.rbLanguage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MapHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.lay_app_language, parent, false)
        return MapHolder(v)
    }

    override fun onBindViewHolder(holder: MapHolder, position: Int) {
        val item: MapTypeItem = alMap[holder.adapterPosition]
        holder.rbMap.text = item.mapName
        // Rows are checked by comparing ids, so after a click the full rebind leaves only the row
        // whose mapId matches checked.
        holder.rbMap.isChecked = selectedId == item.mapId

        holder.rbMap.setOnClickListener {
            selectedId = item.mapId
            onItemClick?.invoke(selectedId)
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return alMap.size
    }

    /**
     * The given id preselects its row; an id that matches no item leaves every row unchecked.
     */
    fun addData(alMap: ArrayList<MapTypeItem>, mapId: Int) {
        selectedId = mapId
        this.alMap = alMap
        notifyDataSetChanged()
    }
}
