/*
 * A MaterialCalendarView decorator that puts a small colored dot under each given day. The color
 * comes from statusCode: 0, 1 and 2 select the present, absent and holiday colors, and anything
 * else gives white. One instance handles one status, so each status needs its own decorator.
 */
package welratec.extra

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.spans.DotSpan

import welratec.btrackparent.R

class DateDecorator(dates: ArrayList<CalendarDay>, private val mContext: Context, private val statusCode: Int) : DayViewDecorator {

    private val mDates: HashSet<CalendarDay>
    private var mDrawable: Drawable? = null
    init {
        // Copying into a HashSet makes shouldDecorate a hash lookup on CalendarDay equality and
        // separates it from later changes to the caller's list.
        mDates = HashSet(dates)

    }


    override fun shouldDecorate(day: CalendarDay): Boolean {
        return mDates.contains(day)
    }

    override fun decorate(view: DayViewFacade) {
        var color = 0

        // For example, statusCode 1 picks color_absent, and 7 falls through to plain white.
        when (statusCode) {
            0 ->
                color = ContextCompat.getColor(mContext, R.color.color_present)
            1 ->
                color = ContextCompat.getColor(mContext, R.color.color_absent)
            2 ->
                color = ContextCompat.getColor(mContext, R.color.color_holiday)
            else -> color = ContextCompat.getColor(mContext, android.R.color.white)
        }


        // The radius is 5 pixels, so the dot does not scale with screen density.
        view.addSpan(
                DotSpan(
                        5f ,color))
    }

    fun setDrawable(drawableId: Int) {
        mDrawable = ContextCompat.getDrawable(mContext, drawableId)
    }
}
