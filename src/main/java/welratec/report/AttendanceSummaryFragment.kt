/*
 * Shows a month of attendance for one student or one vehicle on a MaterialCalendarView. It reads
 * the id and the month bounds from the navigation arguments, asks the server for that month's
 * counts and day lists, and marks those days on the calendar. onActivityCreated sets the allowed
 * range, builds the month list and the base day-color decorators, then calls getSummaryData. Every
 * later month change, whether a swipe or the month dialog's Apply, updates currentCalendar and
 * calls getSummaryData again. The response's status flag, kept in mStatus, picks the student or
 * vehicle parsing path, and setDotOnCalendar then rebuilds every decorator from item 0 of the
 * matching list. Tapping a date passes that item and the day's millis to the detail screen.
 */
package welratec.report

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import welratec.adapter.BusInfoAdapter
import welratec.adapter.ChangeMonthAdapter
import welratec.btrackparent.R
import welratec.extra.Constants
import welratec.extra.DateDecorator
import welratec.extra.DateUtility
import welratec.model.StudentSummaryItem
import welratec.model.VehicleSummaryItem
import welratec.remote.ApiResponse
import welratec.widget.BaseFragment
import welratec.widget.BaseObserver

/**
 * Acts as its own listener three times over: the calendar sends month swipes to onMonthChanged and
 * day taps to onDateSelected, and the back button and the bus panel both go through onClick.
 */
class AttendanceSummaryFragment : BaseFragment(), OnMonthChangedListener, OnDateSelectedListener,
    View.OnClickListener {

    /**
     * Set true on each run of onActivityCreated and cleared once the first student response with
     * info items has been shown.
     */
    private var imgFlag: Boolean = false
    /**
     * Position in alMonthMillis of the month on screen, kept by getMonthIndex and used to
     * preselect the checked row in the month dialog. It starts at 0, which is the newest month.
     */
    private var rbMonthIndex = 0
    /**
     * These three lists hold the CalendarDay values built by setDotOnCalendar for the present or
     * visited, absent or not-visited, and holiday decorators. They are cleared and refilled on
     * each response that has items.
     */
    private var alPresentsCalendarDays = java.util.ArrayList<CalendarDay>()
    private var alAbsentsCalenderDays = java.util.ArrayList<CalendarDay>()
    private var alHolidaysCalenderDays = java.util.ArrayList<CalendarDay>()
    /**
     * Created in onActivityCreated and given alBusList each time setUpBusInfoDialog runs.
     */
    private lateinit var busInfoAdapter: BusInfoAdapter
    /**
     * The month on screen. Its month and year decide the range getDateRange requests, and
     * setDotOnCalendar turns the response's day numbers into dates in this month.
     */
    private var currentCalendar = Calendar.getInstance()
    /**
     * startCalendar and endCalendar come from the arguments. They become the calendar's minimum
     * and maximum dates and the bounds of the month list.
     */
    private var startCalendar = Calendar.getInstance()
    private var endCalendar = Calendar.getInstance()
    /**
     * Read by the current-date decorator when it draws, so it has to be set before
     * setCurrentDateColor is called.
     */
    private var isTodaySelected = false
    /**
     * False until a response sets it. True means the last response went through the student path,
     * and onDateSelected also uses it to choose which summary list it passes on.
     */
    private var mStatus = false
    /**
     * Shared by every showing of the month dialog, so its rows are always the ones getAllMonthName
     * added.
     */
    private lateinit var monthAdapter: ChangeMonthAdapter
    /**
     * Month names shown as rows in the month dialog, newest first.
     */
    private var alMonthName = java.util.ArrayList<String>()
    /**
     * Millis of each selectable month, newest first, at the same index as its name in alMonthName.
     */
    private var alMonthMillis = java.util.ArrayList<Long>()
    /**
     * A new list replaces each of these on every response that has items. setDotOnCalendar and
     * onDateSelected read only item 0.
     */
    private var alStudentSummary = java.util.ArrayList<StudentSummaryItem>()
    private var alVehicleSummary = java.util.ArrayList<VehicleSummaryItem>()
    /**
     * isStudent decides which of the pair is filled from the arguments. The other keeps its
     * initial value, and both are sent on every getSummaryData request.
     */
    private var studentId: String = ""
    private var vehicleId: String = ""
    /**
     * Bus entries from the last student response. While it is empty, a tap on the bus panel does
     * nothing.
     */
    private var alBusList = java.util.ArrayList<StudentSummaryItem.BusInfo>()
    /**
     * Both dialogs are created once in onActivityCreated. Their content is set later by
     * setUpBusInfoDialog and setUpMonthDialog.
     */
    private lateinit var dialogBusInfo: Dialog
    private lateinit var dialogChangeMonth: AppCompatDialog

    /**
     * The second argument to DateUtility is true only when currentCalendar lies in the device's
     * current month of the current year. Checking the year as well keeps the same month one year
     * earlier from counting as current. getSummaryData sends elements 0 and 1 of the result as the
     * last two request arguments, so the list needs at least two entries.
     */
    private fun getDateRange(): ArrayList<String> {
        return if (currentCalendar.get(Calendar.MONTH) == Calendar.getInstance()
                .get(Calendar.MONTH) &&
            currentCalendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)
        ) {
            DateUtility.getFormattedDateInMonth(currentCalendar, true)
        } else {
            DateUtility.getFormattedDateInMonth(currentCalendar, false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return LayoutInflater.from(mContext).inflate(R.layout.fragment_attendance_summary, container, false)
    }

    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // With no arguments, both ids keep their initial values and the three calendars stay at
        // the current time.
        arguments?.let {
            val safeArgs = AttendanceSummaryFragmentArgs.fromBundle(it)
            // Destructuring binds by the component order of AttendanceSummaryFragmentArgs, not by
            // name. The names here are correct only while that order is id, monthStart, monthEnd,
            // monthSelect, isStudent.
            val (id, monthStart, monthEnd, monthSelect, isStudent) = safeArgs
            if (isStudent) {
                studentId = id
            } else {
                vehicleId = id
            }
            currentCalendar = Calendar.getInstance()
            startCalendar = Calendar.getInstance()
            endCalendar = Calendar.getInstance()
            // monthSelect picks the month shown first. monthStart and monthEnd set the range the
            // calendar and the month list allow.
            currentCalendar.timeInMillis = monthSelect
            startCalendar.timeInMillis = monthStart
            endCalendar.timeInMillis = monthEnd
        }
        // The lists are recreated here so that running this method again does not append a second
        // set of months to alMonthName and alMonthMillis.
        monthAdapter = ChangeMonthAdapter(mContext)
        alPresentsCalendarDays = java.util.ArrayList()
        alAbsentsCalenderDays = java.util.ArrayList()
        alHolidaysCalenderDays = java.util.ArrayList()
        alStudentSummary = java.util.ArrayList()
        alVehicleSummary = java.util.ArrayList()
        alMonthMillis = java.util.ArrayList()
        alMonthName = java.util.ArrayList()

        imgFlag = true

        // Both views send their clicks to onClick, which tells them apart by id.
        requireView().findViewById<AppCompatImageButton>(R.id.ivBack).setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.panelBusCount)
            .setOnClickListener(this)

        // The adapter and the bus dialog must exist before getSummaryData runs, because a student
        // response calls setUpBusInfoDialog, which uses both.
        busInfoAdapter = BusInfoAdapter(mContext)

        dialogBusInfo = Dialog(mContext, R.style.DialogStyle)

        // The decorator from setRemainingDateColor reads the minimum and maximum set here with !!,
        // so this call has to come before that decorator is added.
        setUpCalender()

        // Must run before getMonthIndex below, which searches the alMonthMillis list this fills.
        getAllMonthName()
        // Moves the calendar to the month taken from monthSelect.
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
            .setCurrentDate(currentCalendar.time)

        requireView().findViewById<MaterialCalendarView>(R.id.calendarView).setOnMonthChangedListener(this)
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView).setOnDateChangedListener(this)
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView).setDynamicHeightEnabled(true)


        // Made once and reused. Each title click gives it a freshly inflated content view.
        dialogChangeMonth = AppCompatDialog(mContext, R.style.MyDialogStyle)
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
            .setOnTitleClickListener { setUpMonthDialog() }
        // The title uses the same DateUtility month name as the dialog rows, so the title matches
        // one row of the list.
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
            .setTitleFormatter { day ->
                return@setTitleFormatter DateUtility.getFormattedMonthName(day.calendar)
            }

        // Sets rbMonthIndex to the starting month so the first opening of the dialog checks the
        // right row.
        getMonthIndex()

        // These three are the base decorators. setDotOnCalendar removes all decorators and adds
        // these again before the day markers, so the base colors survive each refresh.
        setSundayDateColor()
        setRemainingDateColor()
        setCurrentDateColor()

        // First request. Later requests come from onMonthChanged and from the month dialog's Apply
        // button.
        getSummaryData(studentId, vehicleId)

    }

    /**
     * Limits the calendar's navigable range to startCalendar through endCalendar. Each state edit
     * is committed separately, the maximum before the minimum.
     */
    private fun setUpCalender() {
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView).state().edit()
            .setMaximumDate(endCalendar.time).commit()
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView).state().edit()
            .setMinimumDate(startCalendar.time).commit()
    }

    /**
     * Lists every month from endCalendar back to startCalendar, newest first. alMonthMillis keeps
     * each month's millis and alMonthName keeps its name at the same index, so a position in
     * monthAdapter indexes alMonthMillis. Example: a start in month 10 and an end in month 1 of the
     * next year give yearDiff 12, totalMonthAdd 13 and totalMonth 3, so four entries. If the end
     * lies before the start, totalMonth is negative and both lists stay empty.
     */
    private fun getAllMonthName() {
        // A copy of endCalendar, so stepping back through the months leaves endCalendar itself
        // unchanged.
        val tempCalendar = Calendar.getInstance()
        tempCalendar.timeInMillis = endCalendar.timeInMillis
        val yearDiff = (endCalendar.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR)) * 12
        val totalMonthAdd = yearDiff + endCalendar.get(Calendar.MONTH)
        val totalMonth = totalMonthAdd - startCalendar.get(Calendar.MONTH)

        if (totalMonth >= 0) {
            for (i in 0..totalMonth) {
                alMonthMillis.add(tempCalendar.timeInMillis)
                alMonthName.add(DateUtility.getFormattedMonthName(tempCalendar))
                // Calendar.add keeps the day of the month but clamps it when the month is shorter.
                // An end on day 31 becomes day 30 in a 30-day month and then stays 30 for the
                // entries after it. getMonthIndex compares only month and year, so the clamping
                // does not affect the lookup.
                tempCalendar.add(Calendar.MONTH, -1)
            }
        }

        // Rows are given to the adapter in the order of alMonthMillis, which keeps adapter
        // positions usable as indexes into alMonthMillis.
        monthAdapter.addData(alMonthName)
    }

    /**
     * The parameters have the same names as the fields, and every caller passes those fields.
     */
    private fun getSummaryData(studentId: String, vehicleId: String) {
        // Offline, no request is made and no loading indicator is shown. The settings dialog opens
        // instead.
        if (isInternetAvailable()) {
            showLoading()
            // The range is taken from currentCalendar at the moment of the call, so it follows the
            // month just chosen.
            val currentDateArray = getDateRange()
            // parentId and userTimeZone come from getHelper(). The work runs on a new thread and
            // the result is observed on the Android main thread, so onNext may touch views
            // directly.
            getRemote().getSummaryData(
                "getRFIDStatus",
                getHelper().parentId,
                studentId,
                vehicleId,
                getHelper().userTimeZone,
                currentDateArray[0],
                currentDateArray[1]
            )
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                    object : BaseObserver<ApiResponse<JsonObject>>(this@AttendanceSummaryFragment) {
                        override fun onNext(jsonApiResponse: ApiResponse<JsonObject>) {
                            super.onNext(jsonApiResponse)
                            // Any parse failure below, such as a missing key, a wrong JSON type, a
                            // failed cast or a bad number, ends here. The screen then keeps
                            // whatever was already drawn.
                            try {
                                // A response that is not a success, or has null data, changes
                                // nothing on screen.
                                if (jsonApiResponse.isSuccess && jsonApiResponse.data != null) {
                                    val jsonObject = jsonApiResponse.data
                                    // A missing status key counts as false and sends the response
                                    // down the vehicle path.
                                    mStatus = if (jsonObject.has("status")) {
                                        jsonObject.get("status").asBoolean
                                    } else {
                                        false
                                    }
                                    // These defaults are used by both branches and by all items of
                                    // one response. After the loop, the header shows the values
                                    // left by the last item.
                                    var studentName = ""
                                    var itemId = 0
                                    var studentImage = ""
                                    var presentCount = "0"
                                    var absentCount = "0"
                                    var holidayCount = "0"
                                    // A true status is parsed as student data, with bus info. A
                                    // false status is parsed as vehicle data.
                                    if (mStatus) {
                                        val jsonArrayInfo =
                                            jsonObject.getAsJsonArray("info")
                                        // The day lists are shared by every summary item of the response
                                        val presentDays =
                                            java.util.ArrayList<String>()
                                        val absentDays =
                                            java.util.ArrayList<String>()
                                        val holidayDays =
                                            java.util.ArrayList<String>()
                                        // Replaced with a new list on every student response, so
                                        // buses from an earlier month do not stay in it.
                                        alBusList = java.util.ArrayList()
                                        // Gson returns null when bus_info is absent, and the size
                                        // call then throws into the catch below.
                                        val jsonArrayBusInfo =
                                            jsonObject.getAsJsonArray("bus_info")
                                        if (jsonArrayBusInfo.size() > 0) {
                                            if (jsonArrayBusInfo.size() > 0) {
                                                for (i in 0 until jsonArrayBusInfo.size()) {
                                                    // valid_from and valid_to arrive as strings and are
                                                    // parsed to Long. A non-numeric value throws
                                                    // NumberFormatException, which the catch below
                                                    // handles.
                                                    alBusList.add(
                                                        StudentSummaryItem.BusInfo(
                                                            jsonArrayBusInfo.get(i)
                                                                .asJsonObject["bus_num"].asString,
                                                            jsonArrayBusInfo.get(i)
                                                                .asJsonObject["valid_from"].asString.toLong(),
                                                            jsonArrayBusInfo.get(i)
                                                                .asJsonObject["valid_to"].asString.toLong(),
                                                            jsonArrayBusInfo.get(i).asJsonObject["is_emergency"].asBoolean
                                                        )
                                                    )
                                                }
                                            }
                                        }

                                        StudentSummaryItem().busInfos =
                                            alBusList
                                        // Rebuilds the bus dialog's view for every student
                                        // response, even when no buses came back.
                                        setUpBusInfoDialog()
                                        requireView().findViewById<AppCompatTextView>(R.id.tvBusCount).text = "${alBusList.size}"

                                        // With an empty info array, only the three counts are
                                        // reset to 0. The profile panel, tvNoData and the calendar
                                        // markers stay as they were.
                                        if (jsonArrayInfo.size() > 0) {
                                            requireView().findViewById<View>(R.id.panelProfile)
                                                .visibility = View.VISIBLE
                                            requireView().findViewById<AppCompatTextView>(R.id.tvNoData).visibility =
                                                View.INVISIBLE
                                            // Cleared before parsing, so that if the loop throws,
                                            // the previous month's item is not left for
                                            // onDateSelected to pass on. The filled list is
                                            // assigned only after the loop.
                                            alStudentSummary.clear()
                                            val studentList = ArrayList<StudentSummaryItem>()
                                            for (i in 0 until jsonArrayInfo.size()) {
                                                // The cast throws ClassCastException when an entry
                                                // is not an object.
                                                val jsonObjectDetail =
                                                    jsonArrayInfo[i] as JsonObject
                                                // When is_rfid is present, it also relabels the
                                                // three legends, so the last item carrying the key
                                                // decides them. When the key is absent, the value is
                                                // false and the labels stay unchanged.
                                                val isRFID =
                                                    if (jsonObjectDetail.has("is_rfid")) {
                                                        val isRFID =
                                                            jsonObjectDetail["is_rfid"].asBoolean
                                                        if (isRFID) {
                                                            requireView().findViewById<AppCompatTextView>(
                                                                R.id.tvPresentText
                                                            ).text =
                                                                mContext.getString(R.string.present)
                                                            requireView().findViewById<AppCompatTextView>(R.id.tvAbsentText).text =
                                                                mContext.getString(R.string.absent)
                                                        } else {
                                                            requireView().findViewById<AppCompatTextView>(
                                                                R.id.tvPresentText
                                                            ).text =
                                                                mContext.getString(R.string.visited)
                                                            requireView().findViewById<AppCompatTextView>(R.id.tvAbsentText).text =
                                                                mContext.getString(R.string.missed)
                                                        }
                                                        requireView().findViewById<AppCompatTextView>(
                                                            R.id.tvHolidayText
                                                        ).text =
                                                            mContext.getString(R.string.holiday)
                                                        // Value of the if expression, stored in the item as
                                                        // isRfid.
                                                        isRFID
                                                    } else {
                                                        false
                                                    }

                                                // Missing keys keep the value of the previous item
                                                if (jsonObjectDetail.has("student_id")) {
                                                    itemId = jsonObjectDetail["student_id"].asInt
                                                }
                                                if (jsonObjectDetail.has("student_name")) {
                                                    studentName = jsonObjectDetail["student_name"].asString
                                                }
                                                if (jsonObjectDetail.has("image")) {
                                                    studentImage = jsonObjectDetail["image"].asString
                                                }
                                                if (jsonObjectDetail.has("present_count")) {
                                                    presentCount = jsonObjectDetail["present_count"].asString
                                                }
                                                if (jsonObjectDetail.has("absent_count")) {
                                                    absentCount = jsonObjectDetail["absent_count"].asString
                                                }
                                                if (jsonObjectDetail.has("holiday_count")) {
                                                    holidayCount = jsonObjectDetail["holiday_count"].asString
                                                }
                                                if (jsonObjectDetail.has("present_days")) {
                                                    val jsonArrayPresentDays =
                                                        jsonObjectDetail.getAsJsonArray("present_days")
                                                    // An empty present_days array forces the count to 0
                                                    // whatever present_count said. For example,
                                                    // present_count "3" with [] shows 0.
                                                    if (jsonArrayPresentDays.size() > 0) {
                                                        for (element in jsonArrayPresentDays) {
                                                            // Days are kept as strings. setDotOnCalendar later
                                                            // turns each one into an Int day of the month.
                                                            presentDays.add(element.asString)
                                                        }
                                                    } else {
                                                        presentCount = "0"
                                                    }
                                                }

                                                if (jsonObjectDetail.has("absent_days")) {
                                                    val jsonArrayAbsentDays =
                                                        jsonObjectDetail.getAsJsonArray("absent_days")
                                                    if (jsonArrayAbsentDays.size() > 0) {
                                                        for (element in jsonArrayAbsentDays) {
                                                            absentDays.add(element.asString)
                                                        }
                                                    } else {
                                                        // Same rule as above: an empty absent_days array
                                                        // makes the absent count 0.
                                                        absentCount = "0"
                                                    }
                                                }

                                                if (jsonObjectDetail.has("holiday_days")) {
                                                    val jsonArrayHolidayDays =
                                                        jsonObjectDetail.getAsJsonArray("holiday_days")
                                                    if (jsonArrayHolidayDays.size() > 0) {
                                                        for (element in jsonArrayHolidayDays) {
                                                            holidayDays.add(element.asString)
                                                        }
                                                    } else {
                                                        // An empty holiday_days array makes the holiday
                                                        // count 0.
                                                        holidayCount = "0"
                                                    }
                                                }
                                                // The name, id and counts are copied into each item
                                                // when it is built, so each item holds the values
                                                // current after its own keys were read.
                                                studentList.add(
                                                    StudentSummaryItem(
                                                        itemId,
                                                        studentName,
                                                        studentImage,
                                                        presentCount,
                                                        absentCount,
                                                        holidayCount,
                                                        presentDays,
                                                        absentDays,
                                                        holidayDays,
                                                        isRfid = isRFID
                                                    )
                                                )
                                            }
                                            alStudentSummary = studentList
                                            // mStatus is true here, so setDotOnCalendar takes its
                                            // student branch and reads alStudentSummary[0].
                                            setDotOnCalendar(mStatus)
                                            // The header shows the name and counts from the last
                                            // item processed.
                                            requireView().findViewById<AppCompatTextView>(R.id.tvName).text =
                                                studentName
                                            requireView().findViewById<AppCompatTextView>(R.id.tvPresent).text =
                                                presentCount
                                            requireView().findViewById<AppCompatTextView>(R.id.tvAbsent).text =
                                                absentCount
                                            requireView().findViewById<AppCompatTextView>(R.id.tvHoliday).text =
                                                holidayCount

                                            if (imgFlag) {
                                                imgFlag = false
                                            }
                                        } else {
                                            // Only the counts are reset. tvName and the previous
                                            // markers remain on screen.
                                            requireView().findViewById<AppCompatTextView>(R.id.tvPresent).text =
                                                "0"
                                            requireView().findViewById<AppCompatTextView>(R.id.tvAbsent).text =
                                                "0"
                                            requireView().findViewById<AppCompatTextView>(R.id.tvHoliday).text =
                                                "0"
                                        }
                                    } else {
                                        // The vehicle path reuses itemId and the count variables
                                        // from above. The name is kept in its own variable.
                                        var vehicleName = ""

                                        val jsonArrayInfo =
                                            jsonObject.getAsJsonArray("info")
                                        // The day lists are shared by every summary item of the response
                                        val visitedDays =
                                            java.util.ArrayList<String>()
                                        val notVisitedDays =
                                            java.util.ArrayList<String>()
                                        val holidays =
                                            java.util.ArrayList<String>()

                                        // The vehicle legends are set on every vehicle response,
                                        // before the info array is checked.
                                        requireView().findViewById<AppCompatTextView>(R.id.tvPresentText).text = mContext.getString(R.string.visited)
                                        requireView().findViewById<AppCompatTextView>(R.id.tvAbsentText).text = mContext.getString(R.string.not_visited)
                                        requireView().findViewById<AppCompatTextView>(R.id.tvHolidayText).text = mContext.getString(R.string.holiday)

                                        if (jsonArrayInfo.size() > 0) {
                                            requireView().findViewById<View>(R.id.panelProfile)
                                                .visibility = View.VISIBLE
                                            requireView().findViewById<AppCompatTextView>(R.id.tvNoData).visibility =
                                                View.INVISIBLE
                                            // Cleared first for the same reason as
                                            // alStudentSummary above: a throw mid-loop must not
                                            // leave the old item behind.
                                            alVehicleSummary.clear()
                                            val vehicleList = ArrayList<VehicleSummaryItem>()
                                            for (i in 0 until jsonArrayInfo.size()) {
                                                val jsonObjectDetail =
                                                    jsonArrayInfo[i] as JsonObject

                                                // Missing keys keep the value of the previous item
                                                if (jsonObjectDetail.has("vehicle_id")) {
                                                    // vehicle_id is stored in itemId. Both
                                                    // branches share the name and count variables
                                                    // declared above, and their "0" defaults.
                                                    itemId = jsonObjectDetail["vehicle_id"].asInt
                                                }
                                                if (jsonObjectDetail.has("vehicle_no")) {
                                                    vehicleName = jsonObjectDetail["vehicle_no"].asString
                                                }
                                                if (jsonObjectDetail.has("visited_point_count")) {
                                                    presentCount = jsonObjectDetail["visited_point_count"].asString
                                                }
                                                if (jsonObjectDetail.has("not_visited_point_count")) {
                                                    absentCount = jsonObjectDetail["not_visited_point_count"].asString
                                                }
                                                if (jsonObjectDetail.has("holiday_count")) {
                                                    holidayCount = jsonObjectDetail["holiday_count"].asString
                                                }
                                                if (jsonObjectDetail.has("visited_days")) {
                                                    val jsonArrayVisitedDays =
                                                        jsonObjectDetail.getAsJsonArray("visited_days")
                                                    // Like the student path, an empty visited_days array
                                                    // forces the visited count to 0.
                                                    if (jsonArrayVisitedDays.size() > 0) {
                                                        for (element in jsonArrayVisitedDays) {
                                                            visitedDays.add(element.asString)
                                                        }
                                                    } else {
                                                        presentCount = "0"
                                                    }
                                                }

                                                if (jsonObjectDetail.has("not_visited_days")) {
                                                    val jsonArrayNotVisitedDays =
                                                        jsonObjectDetail.getAsJsonArray("not_visited_days")
                                                    if (jsonArrayNotVisitedDays.size() > 0) {
                                                        for (element in jsonArrayNotVisitedDays) {
                                                            notVisitedDays.add(element.asString)
                                                        }
                                                    } else {
                                                        // An empty not_visited_days array makes the
                                                        // not-visited count 0.
                                                        absentCount = "0"
                                                    }
                                                }

                                                if (jsonObjectDetail.has("holidays")) {
                                                    val jsonArrayHolidays =
                                                        jsonObjectDetail.getAsJsonArray("holidays")
                                                    if (jsonArrayHolidays.size() > 0) {
                                                        for (element in jsonArrayHolidays) {
                                                            holidays.add(element.asString)
                                                        }
                                                    } else {
                                                        // An empty holidays array makes the holiday count 0.
                                                        holidayCount = "0"
                                                    }
                                                }
                                                vehicleList.add(
                                                    VehicleSummaryItem(
                                                        itemId,
                                                        vehicleName,
                                                        presentCount,
                                                        absentCount,
                                                        holidayCount,
                                                    visitedDays = visitedDays,
                                                    notVisitedDays = notVisitedDays,
                                                        holidays = holidays
                                                    )
                                                )
                                            }
                                            alVehicleSummary = vehicleList
                                            // mStatus is false here, so setDotOnCalendar reads
                                            // alVehicleSummary[0].
                                            setDotOnCalendar(mStatus)
                                            requireView().findViewById<AppCompatTextView>(R.id.tvName).text =
                                                vehicleName
                                            requireView().findViewById<AppCompatTextView>(R.id.tvPresent).text =
                                                presentCount
                                            requireView().findViewById<AppCompatTextView>(R.id.tvAbsent).text =
                                                absentCount
                                            requireView().findViewById<AppCompatTextView>(R.id.tvHoliday).text =
                                                holidayCount
                                            // Vehicles always get this fixed drawable as the
                                            // profile image.
                                            requireView().findViewById<AppCompatImageView>(R.id.ivProfile)
                                                .setImageDrawable(
                                                    ContextCompat.getDrawable(
                                                        mContext,
                                                        R.drawable.ic_bus_report
                                                    )
                                                )

                                        } else {
                                            // Unlike the student path, an empty vehicle response
                                            // hides the profile panel and shows tvNoData.
                                            requireView().findViewById<View>(R.id.panelProfile)
                                                .visibility = View.INVISIBLE
                                            requireView().findViewById<AppCompatTextView>(R.id.tvNoData).visibility =
                                                View.VISIBLE
                                        }

                                    }
                                }
                            } catch (exception: Exception) {
                                // The loading indicator is hidden here, and the user sees a
                                // generic server error toast.
                                hideLoading()
                                makeToast(mContext.getString(R.string.oops_something_wrong_server))
                                exception.printStackTrace()
                            }
                        }
                    })
        } else {
            openSettingDialog()
        }
    }

    /**
     * A new content view is inflated on every title click. It is attached to the same dialog and
     * the same monthAdapter, so the rows are always those built by getAllMonthName.
     */
    private fun setUpMonthDialog() {
        val view = LayoutInflater.from(mContext).inflate(R.layout.dialog_change_month, null)
        // Not cancelable, so only the Cancel and Apply buttons close the dialog.
        dialogChangeMonth.setCancelable(false)
        val rvChangeMonth = view.findViewById<RecyclerView>(R.id.rvChangeMonth)
        rvChangeMonth.layoutManager = LinearLayoutManager(mContext)
        rvChangeMonth.adapter = monthAdapter
        // Refreshes rbMonthIndex from currentCalendar first, so the checked row matches the month
        // on screen even after swipes.
        getMonthIndex()
        monthAdapter.checkedPosition = rbMonthIndex
        val btnCancel = view.findViewById<Button>(com.welratec.btrackparent.R.id.btnCancel)
        val btnApply = view.findViewById<Button>(R.id.btnApply)
        dialogChangeMonth.setContentView(view)
        // The dialog window can be null, so the transparent background is applied only when a
        // window exists.
        if (dialogChangeMonth.window != null) {
            dialogChangeMonth.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        btnCancel.setOnClickListener { dialogChangeMonth.dismiss() }
        btnApply.setOnClickListener {
            // checkedPosition indexes alMonthMillis because getAllMonthName filled alMonthName and
            // alMonthMillis in the same order.
            currentCalendar.timeInMillis = alMonthMillis[monthAdapter.checkedPosition]
            // Moves the calendar to the chosen month and then requests that month's data.
            requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
                .setCurrentDate(currentCalendar.time)
            getSummaryData(studentId, vehicleId)
            dialogChangeMonth.dismiss()
        }

        dialogChangeMonth.show()
    }

    /**
     * Colors every Sunday orange. The day is copied into a Calendar so DAY_OF_WEEK can be read. A
     * null day would throw at the !!.
     */
    private fun setSundayDateColor() {
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView).addDecorator(object :
            DayViewDecorator {
            override fun shouldDecorate(day: CalendarDay?): Boolean {
                val calendar = Calendar.getInstance()
                day!!.copyTo(calendar)
                val weekDay = calendar[Calendar.DAY_OF_WEEK]
                return weekDay == Calendar.SUNDAY
            }

            override fun decorate(view: DayViewFacade) {
                view.addSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            mContext,
                            android.R.color.holo_orange_dark
                        )
                    )
                )
            }
        })
    }

    /**
     * Colors today's cell. Dates are compared as dd-MM-yyyy strings, so time of day does not
     * matter. The color is chosen from isTodaySelected when decorating, which is why onDateSelected sets
     * isTodaySelected before calling this. Each call adds another decorator. Only removeDecorators in
     * setDotOnCalendar drops the earlier ones.
     */
    private fun setCurrentDateColor() {
        // Today is computed from the device clock on each check, so the decorator follows the date
        // whenever it is evaluated.
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView).addDecorator(object :
            DayViewDecorator {
            override fun shouldDecorate(day: CalendarDay?): Boolean {
                val calendar = Calendar.getInstance()
                return DateUtility.getFormatDate("dd-MM-yyyy", calendar.time) ==
                        DateUtility.getFormatDate("dd-MM-yyyy", day!!.date)
            }

            override fun decorate(view: DayViewFacade) {
                if (!isTodaySelected) {
                    view.addSpan(
                        ForegroundColorSpan(
                            ContextCompat.getColor(
                                mContext,
                                R.color.colorPrimary
                            )
                        )
                    )
                } else {
                    view.addSpan(
                        ForegroundColorSpan(
                            ContextCompat.getColor(
                                mContext,
                                R.color.notification_main_background_2_color
                            )
                        )
                    )
                }
            }
        })
    }

    /**
     * Greys every day outside the calendar's minimum and maximum dates. compareFirst > 0 means the
     * minimum is after the day, and compareTwo < 0 means the maximum is before it. With a minimum
     * on day 10, day 9 is greyed and day 10 keeps its color.
     */
    private fun setRemainingDateColor() {
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView).addDecorator(object :
            DayViewDecorator {
            override fun shouldDecorate(day: CalendarDay?): Boolean {
                val calendar = Calendar.getInstance()
                day!!.copyTo(calendar)
                // The bounds are read from the view each time a day is checked, so they follow
                // setUpCalender. Both must already be set, or the !! throws.
                val minDate =
                    requireView().findViewById<MaterialCalendarView>(R.id.calendarView).minimumDate
                val compareFirst = minDate!!.calendar.time.compareTo(day.calendar.time)
                val maxDate =
                    requireView().findViewById<MaterialCalendarView>(R.id.calendarView).maximumDate
                val compareTwo = maxDate!!.calendar.time.compareTo(day.calendar.time)
                return (compareFirst > 0) || (compareTwo < 0)
            }

            override fun decorate(view: DayViewFacade) {
                view.addSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            mContext,
                            android.R.color.darker_gray
                        )
                    )
                )
            }
        })
    }

    /**
     * Rebuilds every calendar decorator for the latest response. isStudent receives mStatus and
     * chooses which summary list's item 0 supplies the days. Both callers run it only after
     * filling that list with at least one item.
     */
    @SuppressLint("SimpleDateFormat")
    private fun setDotOnCalendar(isStudent: Boolean) {
        // Cleared so that days from the previous month are not drawn again.
        alPresentsCalendarDays.clear()
        alAbsentsCalenderDays.clear()
        alHolidaysCalenderDays.clear()
        // Drops all decorators, including earlier day markers and the extra current-date
        // decorators added by taps. The three base decorators are then added back.
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView).removeDecorators()
        setSundayDateColor()
        setRemainingDateColor()
        setCurrentDateColor()
        if (isStudent) {
            if (alStudentSummary[0].presentDays.size > 0) {

                for (i in alStudentSummary[0].presentDays.indices) {
                    val calendar = Calendar.getInstance()
                    // The day string becomes a day in currentCalendar's month and year. For
                    // example, "5" becomes the 5th of that month. Calendar is lenient by default,
                    // so "32" rolls into the next month. A non-numeric string throws, and because
                    // this runs inside onNext, that throw reaches its catch.
                    calendar.set(
                        currentCalendar.get(Calendar.YEAR),
                        currentCalendar.get(Calendar.MONTH),
                        alStudentSummary[0].presentDays[i].toInt()
                    )
                    alPresentsCalendarDays.add(CalendarDay.from(calendar))
                }
                // Each list gets its own DateDecorator, with third argument 0 for present days, 1
                // for absent and 2 for holidays. The vehicle branch uses the same codes for
                // visited, not visited and holidays.
                requireView().findViewById<MaterialCalendarView>(R.id.calendarView).addDecorator(
                    DateDecorator(
                        alPresentsCalendarDays,
                        mContext,
                        0
                    )
                )
            }

            if (alStudentSummary[0].absentDays.size > 0) {
                for (i in alStudentSummary[0].absentDays.indices) {
                    val calendar = Calendar.getInstance()
                    calendar.set(
                        currentCalendar.get(Calendar.YEAR),
                        currentCalendar.get(Calendar.MONTH),
                        alStudentSummary[0].absentDays[i].toInt()
                    )

                    alAbsentsCalenderDays.add(CalendarDay.from(calendar))
                }
                requireView().findViewById<MaterialCalendarView>(R.id.calendarView).addDecorator(
                    DateDecorator(
                        alAbsentsCalenderDays,
                        mContext,
                        1
                    )
                )
            }

            if (alStudentSummary[0].holidayDays.size > 0) {
                for (i in alStudentSummary[0].holidayDays.indices) {
                    val calendar = Calendar.getInstance()
                    calendar.set(
                        currentCalendar.get(Calendar.YEAR),
                        currentCalendar.get(Calendar.MONTH),
                        alStudentSummary[0].holidayDays[i].toInt()
                    )

                    alHolidaysCalenderDays.add(CalendarDay.from(calendar))
                }

                requireView().findViewById<MaterialCalendarView>(R.id.calendarView).addDecorator(
                    DateDecorator(
                        alHolidaysCalenderDays,
                        mContext,
                        2
                    )
                )
            }

        } else {
            // Vehicle days go into the same three CalendarDay lists and decorator codes as the
            // student days.
            if (alVehicleSummary[0].visitedDays.size > 0) {

                for (i in alVehicleSummary[0].visitedDays.indices) {
                    val calendar = Calendar.getInstance()
                    calendar.set(
                        currentCalendar.get(Calendar.YEAR),
                        currentCalendar.get(Calendar.MONTH),
                        alVehicleSummary[0].visitedDays[i].toInt()
                    )
                    alPresentsCalendarDays.add(CalendarDay.from(calendar))
                }
                requireView().findViewById<MaterialCalendarView>(R.id.calendarView).addDecorator(
                    DateDecorator(
                        alPresentsCalendarDays,
                        mContext,
                        0
                    )
                )
            }

            if (alVehicleSummary[0].notVisitedDays.size > 0) {
                for (i in alVehicleSummary[0].notVisitedDays.indices) {
                    val calendar = Calendar.getInstance()
                    calendar.set(
                        currentCalendar.get(Calendar.YEAR),
                        currentCalendar.get(Calendar.MONTH),
                        alVehicleSummary[0].notVisitedDays[i].toInt()
                    )

                    alAbsentsCalenderDays.add(CalendarDay.from(calendar))
                }
                requireView().findViewById<MaterialCalendarView>(R.id.calendarView).addDecorator(
                    DateDecorator(
                        alAbsentsCalenderDays,
                        mContext,
                        1
                    )
                )
            }

            if (alVehicleSummary[0].holidays.size > 0) {
                for (i in alVehicleSummary[0].holidays.indices) {
                    val calendar = Calendar.getInstance()
                    calendar.set(
                        currentCalendar.get(Calendar.YEAR),
                        currentCalendar.get(Calendar.MONTH),
                        alVehicleSummary[0].holidays[i].toInt()
                    )
                    alHolidaysCalenderDays.add(CalendarDay.from(calendar))
                }

                requireView().findViewById<MaterialCalendarView>(R.id.calendarView).addDecorator(
                    DateDecorator(
                        alHolidaysCalenderDays,
                        mContext,
                        2
                    )
                )
            }
        }
    }

    /**
     * Every month swipe triggers a new request. Each time, currentCalendar and rbMonthIndex are
     * updated first, so the requested range and the dialog's checked row follow the new month. A
     * null date would throw at the !!.
     */
    override fun onMonthChanged(widget: MaterialCalendarView?, date: CalendarDay?) {
        currentCalendar.timeInMillis = date!!.calendar.timeInMillis
        getMonthIndex()
        getSummaryData(studentId, vehicleId)
    }

    /**
     * Sets rbMonthIndex to the alMonthMillis entry with the same month and year as currentCalendar,
     * ignoring day and time. With no match, the previous value stays.
     */
    private fun getMonthIndex() {
        for (monthIndex in alMonthMillis.indices) {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = alMonthMillis[monthIndex]
            if (currentCalendar.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
                currentCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
            ) {
                rbMonthIndex = monthIndex
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    override fun onDateSelected(
        widget: MaterialCalendarView,
        date: CalendarDay,
        selected: Boolean
    ) {
        // The shared flag in Constants is cleared on every tap, even when the tap then opens
        // nothing.
        Constants.OPEN_FROM_DASHBOARD = false
        val calendar = Calendar.getInstance()
        // isTodaySelected is true only when the tapped day is today.
        isTodaySelected =
            DateUtility.getFormatDate("dd-MM-yyyy", calendar.time) ==
                    DateUtility.getFormatDate("dd-MM-yyyy", date.date)
        setCurrentDateColor()
        // Until a response has filled the matching list there is no item to pass, so the tap
        // opens nothing.
        if ((if (mStatus) alStudentSummary else alVehicleSummary).isEmpty()) return
        // The offline check comes after the empty check, so a tap before any data arrives does not
        // open the settings dialog.
        if (isInternetAvailable()) {

            // mStatus from the last response decides which summary is passed, and the other
            // argument is null. Item 0 is read; the check above keeps it present.
            if (mStatus) {
                val action =
                    date.let {
                        // The detail screen receives the tapped day's millis, the status flag and
                        // the student item.
                        AttendanceSummaryFragmentDirections.actionAttendanceSummaryFragmentToAttendanceSummaryDetailFragment(
                            it.calendar.timeInMillis,
                            mStatus,
                            alStudentSummary[0],
                            null
                        )
                    }
                NavHostFragment.findNavController(this).navigate(action)
            } else {
                val action =
                    date.let {
                        // Same action for a vehicle, with the student argument null and
                        // alVehicleSummary[0] passed instead.
                        AttendanceSummaryFragmentDirections.actionAttendanceSummaryFragmentToAttendanceSummaryDetailFragment(
                            it.calendar.timeInMillis,
                            mStatus,
                            null,
                            alVehicleSummary[0]
                        )
                    }
                NavHostFragment.findNavController(this).navigate(action)
            }

        } else {
            openSettingDialog()
        }

    }

    /**
     * Gives dialogBusInfo a new view on every student response and hands the current alBusList to
     * busInfoAdapter. The dialog is shown only from onClick.
     */
    @SuppressLint("InflateParams")
    private fun setUpBusInfoDialog() {
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_bus_info, null)
        // Dialog creates its window in its constructor, so the !! here relies on dialogBusInfo
        // having been built in onActivityCreated.
        dialogBusInfo.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialogBusInfo.setContentView(dialogView)
        // Not cancelable, so only the OK button closes the dialog.
        dialogBusInfo.setCancelable(false)
        val rvBusList = dialogView.findViewById<RecyclerView>(R.id.rvBusList)
        val btnOk = dialogView.findViewById<AppCompatButton>(R.id.btnOk)
        rvBusList.layoutManager = LinearLayoutManager(mContext)
        rvBusList.adapter = busInfoAdapter
        busInfoAdapter.addData(alBusList)
        btnOk.setOnClickListener { dialogBusInfo.dismiss() }
    }
    /**
     * ivBack pops this fragment off the navigation back stack. panelBusCount opens the bus dialog
     * only when the last student response listed at least one bus.
     */
    override fun onClick(v: View) {
        when (v.id) {
            com.welratec.btrackparent.R.id.ivBack -> NavHostFragment.findNavController(this).popBackStack()
            com.welratec.btrackparent.R.id.panelBusCount -> {
                if (alBusList.size > 0) {
                    dialogBusInfo.show()
                }
            }

        }

    }
}
