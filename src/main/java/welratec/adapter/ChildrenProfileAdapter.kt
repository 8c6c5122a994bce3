/*
 * Shows each child as a row with photo and name, and reports row taps to the host through
 * OnChildrenClickListener. onBindViewHolder delegates to the inner ViewHolder. Because it is
 * inner, ViewHolder reads the adapter's alChildren directly. addItem swaps that list and redraws
 * every row.
 */
package welratec.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import welratec.btrackparent.R
import welratec.extra.ImageHelper
import welratec.model.ChildItem

class ChildrenProfileAdapter(
    private val mContext: Context,
    private val objOnChildrenClickListener: OnChildrenClickListener
) : RecyclerView.Adapter<ChildrenProfileAdapter.ViewHolder>() {

    private var alChildren = ArrayList<ChildItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(mContext)
                .inflate(R.layout.lay_row_profile_children, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
         // Binds using the holder's adapter position rather than the position argument. Either
         // value is used as an index into alChildren.
         holder.bindView(holder.adapterPosition)
     }

    override fun getItemCount(): Int {
        return alChildren.size
    }

    fun addItem(alChildren: ArrayList<ChildItem>) {
        this.alChildren = alChildren
        notifyDataSetChanged()
    }

    interface OnChildrenClickListener {
        fun onChildrenClick(childItem: ChildItem)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var tvChildName: AppCompatTextView = itemView.findViewById(com.welratec.btrackparent.R.id.tvChildName)
        private var ivChild: ImageView = itemView.findViewById(com.welratec.btrackparent.R.id.ivChild)
        private var profileDivider: View = itemView.findViewById(R.id.profileDivider)

        /**
         * Image loading is delegated to ImageHelper, with the child's name passed along. The click
         * listener keeps the index given here and looks it up when tapped, so it reports whichever
         * child alChildren holds at that index at tap time.
         */
        internal fun bindView(position: Int) {
            tvChildName.text = alChildren[position].
                studentName
            ImageHelper.loadChildImage(mContext, ivChild, alChildren[position].studentName, alChildren[position].image)

            itemView.setOnClickListener{
                objOnChildrenClickListener.onChildrenClick(alChildren[position])
            }
        }
    }
}
