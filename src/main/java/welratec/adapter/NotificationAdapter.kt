/*
 * Shows alert notifications in a RecyclerView and narrows them by a search text on category or
 * student name, marking the match in each title. Two lists are kept: alSearch holds every alert
 * given to addData, while mNotificationList holds what is displayed and is what positions, counts
 * and getItemAtPosition refer to. The filter from getFilter writes the lowercase query into
 * searchingText and builds the matching subset from alSearch. publishResults then swaps that
 * subset in as the displayed list, and onBindViewHolder reads searchingText to highlight the
 * match.
 */
package welratec.adapter

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList
import java.util.Locale

import welratec.btrackparent.R
import welratec.model.NotificationItem

class NotificationAdapter : RecyclerView.Adapter<NotificationAdapter.ViewHolder>(), Filterable {

    /**
     * Displayed list, replaced as a whole by addData and by each filter result, so after an empty
     * query it becomes the very same object as alSearch.
     */
    private var mNotificationList = arrayListOf<NotificationItem.Alert>()
    /**
     * Unfiltered source for every search; addData appends to it instead of replacing it.
     */
    private val alSearch = arrayListOf<NotificationItem.Alert>()
    /**
     * Lowercase query from the last filtering run, empty until a filter has run; onBindViewHolder
     * uses it to place the highlight.
     */
    private var searchingText: String = ""

    /**
     * Holds the four text views of one row so binding does not look them up again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var notifyMsgTitle: AppCompatTextView = view.findViewById(R.id.tvNotificationTitle)
        var notifyMsgDate: AppCompatTextView = view.findViewById(R.id.tvNotificationDate)
        var notifyMsgBody: AppCompatTextView = view.findViewById(R.id.tvNotificationBody)
        var location: AppCompatTextView = view.findViewById(R.id.tvNotificationLocation)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.lay_notification_child, parent, false))
    }

    /**
     * The passed list itself becomes the displayed list, and its items are also copied into
     * alSearch so later filters start from them.
     */
    fun addData(items: ArrayList<NotificationItem.Alert>) {
        mNotificationList = items
        alSearch.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * The position refers to the displayed, possibly filtered list, not to alSearch.
     */
    fun getItemAtPosition(position: Int): NotificationItem.Alert {
        return mNotificationList[position]
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val notificationItem = mNotificationList[position]


        val title: String = notificationItem.alarmCategoryId
        val titleName: String = notificationItem.alarmCategoryId.lowercase(Locale.ENGLISH)
        val studentName: String = notificationItem.studentName.lowercase(Locale.ENGLISH)

        // The title joins category and student name so that a match on either field can be
        // highlighted inside this one text view.
        holder.notifyMsgTitle.text = "$title, ${notificationItem.studentName}"
        holder.notifyMsgBody.text = notificationItem.comment
        holder.location.text = notificationItem.location
        holder.notifyMsgDate.text = notificationItem.time

        // Highlight the searched text in the title when it matches the category or the student name
        if (titleName.contains(searchingText)) {
            // Example: title "Speed, Alice" with query "ali" lowercases to "speed, alice", indexOf
            // gives 7 and end is 10, so "Ali" turns red and bold. With an empty query contains is
            // true, start and end are both 0, and the span covers nothing.
            val start = holder.notifyMsgTitle.text.toString().lowercase(Locale.getDefault())
                .indexOf(searchingText)
            val end = start + searchingText.length
            val span = Spannable.Factory.getInstance().newSpannable(holder.notifyMsgTitle.text)
            val boldSpan = StyleSpan(Typeface.BOLD)
            span.setSpan(ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            span.setSpan(boldSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            holder.notifyMsgTitle.setText(span, TextView.BufferType.SPANNABLE)
        } else if (studentName.contains(searchingText)) {
            val start = holder.notifyMsgTitle.text.toString().lowercase(Locale.getDefault())
                .indexOf(searchingText)
            val end = start + searchingText.length
            val span = Spannable.Factory.getInstance().newSpannable(holder.notifyMsgTitle.text)
            val boldSpan = StyleSpan(Typeface.BOLD)
            span.setSpan(ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            span.setSpan(boldSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            holder.notifyMsgTitle.setText(span, TextView.BufferType.SPANNABLE)
        }


    }

    override fun getItemCount(): Int {
        return mNotificationList.size
    }

    /**
     * Empties both lists and redraws, leaving zero rows.
     */
    fun clear() {
        mNotificationList.clear()
        alSearch.clear()
        notifyDataSetChanged()
    }

    override fun getFilter(): Filter {
        return MyFilter()
    }

    private inner class MyFilter : Filter() {
        /**
         * Filter runs this away from the main thread. searchingText is set here before the results
         * are published, so rows bound afterwards see the new query.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            searchingText = constraint.toString().lowercase(Locale.getDefault())
            val results = FilterResults()
            if (constraint.isNotEmpty()) {
                var constraintStr = constraint.toString()
                constraintStr = constraintStr.lowercase(Locale.getDefault())
                val count = alSearch.size
                val filteredItems = arrayListOf<NotificationItem.Alert>()
                // The category is tested first and the name only otherwise, so an alert matching
                // both is added once.
                for (i in 0 until count) {
                    if (alSearch[i].alarmCategoryId.lowercase(Locale.getDefault())
                            .contains(constraintStr)
                    ) {
                        filteredItems.add(alSearch[i])
                    } else if (alSearch[i].studentName.lowercase(Locale.getDefault())
                            .contains(constraintStr)
                    ) {
                        filteredItems.add(alSearch[i])
                    }
                }
                results.count = filteredItems.size
                results.values = filteredItems
            } else {
                // An empty query hands back alSearch itself, which restores every alert.
                results.count = alSearch.size
                results.values = alSearch
            }

            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // The cast holds because both branches of performFiltering store an ArrayList of
            // alerts.
            mNotificationList = results.values as ArrayList<NotificationItem.Alert>
            notifyDataSetChanged()
        }
    }
}
