/*
 * Callback receiving the clicked view, which may be null, and its list position.
 */
package welratec.widget

import android.view.View

interface RecyclerViewClickListener {
    fun onRecycleViewItemClick(v: View?, position: Int)
}
