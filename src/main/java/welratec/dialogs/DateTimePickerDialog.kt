/*
 * Shows a month calendar in a dialog for picking one day no later than today, and reports the pick
 * through DateTimePickerClickIntegration. The init block inflates the layout and calls init, which
 * caps the range at today's midnight, selects today and starts listening for selections.
 * onDateSelected sends the chosen day to onApplyClick and closes the dialog, while a touch outside
 * the window sends onCancelClick and closes it. setClickIntegration must be called before the user
 * can tap, because clickIntegration is lateinit. setStartTerm and setEndTerm can narrow the
 * selectable range afterwards.
 */
package welratec.dialogs

import android.content.Context
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat

import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener

import java.util.Calendar

import welratec.btrackparent.R
import welratec.extra.DateUtility

class DateTimePickerDialog(context: Context) : AppCompatDialog(context),
        OnDateSelectedListener {
    private var calFromDate: Calendar? = Calendar.getInstance()
    private lateinit var clickIntegration: DateTimePickerClickIntegration
    private lateinit var calendarView: MaterialCalendarView
    /**
     * True while today is the selected day. It decides which color the today decorator applies.
     */
    private var isSelect = true

    private fun init(view: View) {
        calendarView = view.findViewById<MaterialCalendarView>(com.welratec.btrackparent.R.id.calendarView)
        calendarView.setTitleFormatter { day -> DateUtility.getFormattedMonthName(day.calendar) }
        calFromDate = Calendar.getInstance()
        // HOUR_OF_DAY is set last, so the time ends up at midnight and today becomes the latest
        // selectable day.
        calFromDate!![Calendar.HOUR] = 0
        calFromDate!![Calendar.MINUTE] = 0
        calFromDate!![Calendar.SECOND] = 0
        calFromDate!![Calendar.HOUR_OF_DAY] = 0
        calendarView.state().edit().setMaximumDate(calFromDate).commit()
        setCancelable(true)
        calendarView.setOnDateChangedListener(this)
        calendarView.setSelectedDate(calFromDate!!.time)
        calendarView.setCurrentDate(calFromDate!!.time)
        setCurrentDateColor()
        val window = window
        if (null != window) {
            // Let touches outside the dialog pass through and be reported as ACTION_OUTSIDE
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)
        }
    }

    private fun setCurrentDateColor() {
        calendarView.addDecorator(object : DayViewDecorator {
            override fun shouldDecorate(day: CalendarDay): Boolean {
                // Days are compared as dd-MM-yyyy strings, so only the calendar date matters and
                // not the time of day. As a result, only today's cell is decorated.
                val calendar = Calendar.getInstance()
                val date = calendar.time
                val sDate = DateUtility.getFormatDate("dd-MM-yyyy", date)
                val sDate2 = DateUtility.getFormatDate("dd-MM-yyyy", day.date)
                return sDate == sDate2
            }

            override fun decorate(view: DayViewFacade) {
                // Today's number is drawn in colorPrimaryDark while today is selected, and in
                // colorPrimary once another day has been picked.
                if (!isSelect) view.addSpan(ForegroundColorSpan(ContextCompat.getColor(context,R.color.colorPrimary))) else view.addSpan(ForegroundColorSpan(ContextCompat.getColor(context,R.color.colorPrimaryDark)))
            }
        })
    }

    override fun onDateSelected(widget: MaterialCalendarView, date: CalendarDay, selected: Boolean) {
        val calendar = Calendar.getInstance()
        val sCurrentdate = DateUtility.getFormatDate("dd-MM-yyyy", calendar.time)
        val sDate = DateUtility.getFormatDate("dd-MM-yyyy", date.date)
        // isSelect is recomputed before the decorator is added, so today's color shows whether
        // today was the day picked.
        isSelect = sCurrentdate == sDate
        setCurrentDateColor()
        calFromDate!!.time = date.date
        // The listener receives the same calFromDate instance on every pick.
        clickIntegration.onApplyClick(calFromDate!!)
        dismiss()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_OUTSIDE) {
            clickIntegration.onCancelClick()
            dismiss()
        }
        // Returning false leaves the event unconsumed, even for outside touches.
        return false
    }

    fun setClickIntegration(clickIntegration: DateTimePickerClickIntegration) {
        this.clickIntegration = clickIntegration
    }

    fun setStartTerm(timeMillis: Long) {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timeMillis
        calendarView.state().edit().setMinimumDate(calendar).commit()
    }

    fun setEndTerm(timeMillis: Long) {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timeMillis
        val maxCalendar = Calendar.getInstance()
        // An end later than now is clamped to now. For example, passing tomorrow's millis still
        // caps selection at today.
        if (calendar > maxCalendar) {
            calendar.timeInMillis = maxCalendar.timeInMillis
        }
        calendarView.state().edit().setMaximumDate(calendar).commit()
    }

    interface DateTimePickerClickIntegration {
        fun onApplyClick(calFrom: Calendar)
        fun onCancelClick()
    }

    /**
     * This block runs after the property initializers above it, so calFromDate and isSelect are
     * already set when init uses them.
     */
    init {
        val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_date_time_picker, null)
        setContentView(view)
        init(view)
    }
}
