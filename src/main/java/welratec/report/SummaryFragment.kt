/*
 * Shows a monthly attendance summary for the parent's account, per student or per vehicle, and
 * lets the user pick another month of the term from a dialog. onActivityCreated sets up the list
 * and picker, then getSummaryData requests the shown month and parses the JSON reply into
 * StudentSummaryItem or VehicleSummaryItem lists, chosen by the reply's status flag. The first
 * parsed reply also fixes the term bounds and builds the picker's month list. currentCalendar is
 * the shared state: Apply in the picker writes it, while the header, the request and item clicks
 * read it.
 */
package welratec.report

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatDialog
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_summary.*
import welratec.adapter.AttendanceAdapter
import welratec.adapter.ChangeMonthAdapter
import welratec.btrackparent.R
import welratec.extra.DateUtility
import welratec.model.StudentSummaryItem
import welratec.model.VehicleSummaryItem
import welratec.remote.ApiResponse
import welratec.widget.BaseFragment
import welratec.widget.BaseObserver
import welratec.widget.RecyclerViewClickListener

/**
 * Acts as the click listener of its own AttendanceAdapter, so a row tap comes back to
 * onRecycleViewItemClick with the row position.
 */
class SummaryFragment : BaseFragment(), RecyclerViewClickListener {

    /**
     * Built in onActivityCreated before the first request, because the response handler fills it
     * and getSummaryData clears it.
     */
    private lateinit var adapter: AttendanceAdapter
    /**
     * Receives the month labels from getAllMonthName and keeps the checked row that the Apply
     * button reads back.
     */
    private lateinit var monthAdapter: ChangeMonthAdapter
    /**
     * Created once and reused; setUpMonthDialog gives it a freshly inflated content view on every
     * open.
     */
    private lateinit var dialogChangeMonth: AppCompatDialog

    /**
     * The month being shown. It starts at the present moment, and only the month picker's Apply
     * changes it. The header, the request range and the detail navigation all read it.
     */
    private var currentCalendar = Calendar.getInstance()
    /**
     * Term start and end. Both default to now and are overwritten from the first reply that holds
     * data.
     */
    private var startCalendar = Calendar.getInstance()
    private var endCalendar = Calendar.getInstance()
    /**
     * Epoch millis of each selectable month, newest first, built once from the term bounds.
     */
    private var alMonthMillis = ArrayList<Long>()
    /**
     * Labels for the same months, in the same order as alMonthMillis.
     */
    private var alMonthName = ArrayList<String>()
    /**
     * Position of currentCalendar's month in alMonthMillis, used to pre-check the picker. It stays
     * at its last value, 0 at first, when no month matches.
     */
    private var rbMonthIndex = 0
    /**
     * True when the last reply described students and false when it described vehicles.
     * onRecycleViewItemClick reads it to pick which list a position indexes.
     */
    private var mStatus: Boolean = false
    /**
     * Stays true until a reply with data has set the term bounds and month list, so later month
     * changes do not append the months a second time.
     */
    private var monthFlag = true

    /**
     * Replaced by each non-empty reply with the same list handed to the adapter, so a clicked
     * position maps to the right item.
     */
    private var alStudentSummary = ArrayList<StudentSummaryItem>()
    private var alVehicleSummary = ArrayList<VehicleSummaryItem>()

    /**
     * Bus entries from bus_info. It is never cleared in this class, so each reply that carries
     * bus_info appends to it.
     */
    private var alBusList = ArrayList<StudentSummaryItem.BusInfo>()

    /**
     * Picks the range format for the request. The flag is true only when the shown month and year
     * equal the present ones; the two strings returned are built by DateUtility, and the request
     * uses the first two entries.
     */
    private val dateRange: ArrayList<String>
        get() = if (currentCalendar.get(Calendar.MONTH) == Calendar.getInstance()
                        .get(Calendar.MONTH) && currentCalendar.get(Calendar.YEAR) == Calendar.getInstance()
                        .get(Calendar.YEAR)
        ) {
            DateUtility.getFormattedDateInMonth(currentCalendar, true)
        } else {
            DateUtility.getFormattedDateInMonth(currentCalendar, false)
        }

    /**
     * Inflates with the container for layout params but without attaching, since the fragment
     * framework adds the returned view itself.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return LayoutInflater.from(mContext)
                .inflate(R.layout.fragment_summary, container, false)
    }

    /**
     * Sets up views and adapters first, then fills the header and starts the request. The
     * request's handler relies on adapter and monthAdapter already existing.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        adapter = AttendanceAdapter(mContext, this)
        rvChildList.layoutManager = LinearLayoutManager(mContext)
        rvChildList.adapter = adapter

        monthAdapter = ChangeMonthAdapter(mContext)
        dialogChangeMonth = AppCompatDialog(mContext, R.style.MyDialogStyle)

        // The dialog is only built on tap, so it always reflects the month list and the current
        // month at that moment.
        ivCalendar.setOnClickListener {
            setUpMonthDialog()
        }

        // The header shows the present month straight away, before any reply arrives.
        monthNameChange()
        getSummaryData()
    }

    /**
     * Caps the term end at the shown month so the picker never offers months after it. For
     * example, with a term ending in June while the shown month is February, endCalendar moves
     * back to February. An end that is already earlier is left alone.
     */
    private fun setUpCalender() {
        if (endCalendar.compareTo(currentCalendar) > 0) {
            endCalendar.timeInMillis = currentCalendar.timeInMillis
        }
    }

    /**
     * Walks back one month at a time from endCalendar to startCalendar, both inclusive. With a
     * start in September and an end in February of the next year, diffMonth is 1*12 + 1 - 8 = 5,
     * and the loop yields six entries: February, January, December, November, October, September.
     * If the start is later than the end, diffMonth is negative and nothing is added.
     */
    private fun getAllMonthName() {
        val cal = Calendar.getInstance(Locale.getDefault())
        // Works on a copy so that stepping backwards does not move endCalendar, which is later
        // passed to the detail screen.
        cal.timeInMillis = endCalendar.timeInMillis
        val diffYear = endCalendar[Calendar.YEAR] - startCalendar[Calendar.YEAR]
        // Calendar months are zero-based, but only differences between them are used here, so the
        // offset cancels out.
        val diffMonth = diffYear * 12 + endCalendar[Calendar.MONTH] - startCalendar[Calendar.MONTH]
        for (i in 0..diffMonth) {
            // alMonthMillis and alMonthName are filled in the same loop and stay index-aligned. The
            // Apply button relies on this by reading alMonthMillis at the checked position of the
            // chosen label.
            alMonthMillis.add(cal.timeInMillis)
            alMonthName.add(DateUtility.getFormattedMonthName(cal))
            cal.add(Calendar.MONTH, -1)
        }
        // Hands the whole label list to the picker once. Because of monthFlag this runs only for
        // the first reply with data.
        monthAdapter.addData(alMonthName)
    }

    /**
     * Keeps the header in step with currentCalendar. It runs at start-up and after each Apply.
     */
    private fun monthNameChange() {
        tvMonthNumber.text = DateUtility.getMonthName(currentCalendar)
        tvYear.text = DateUtility.getYear(currentCalendar)
    }

    /**
     * Offline, the settings dialog opens instead, and the list keeps its old content because the
     * clear happens only on the online path.
     */
    private fun getSummaryData() {
        if (isInternetAvailable()) {
            showLoading()
            // Empties the list before the request, so an old month's rows do not stay on screen
            // while the new month loads.
            adapter.clear()
            // Read once so both bounds come from the same call of the getter.
            val range = dateRange
            remote.getSummaryData(
                    "getRFIDStatus",
                    helper.parentId,
                    null,
                    null,
                    helper.userTimeZone,
                    range[0],
                    range[1]
            ).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                            object : BaseObserver<ApiResponse<JsonObject>>(this) {
                                // Handles only successful replies that carry data. Any exception
                                // thrown while parsing or touching views lands in the catch at the
                                // end, including a missing info array or a bad bus entry.
                                override fun onNext(response: ApiResponse<JsonObject>) {
                                    super.onNext(response)
                                    try {
                                        if (response.isSuccess && response.data != null) {
                                            val mainObject = response.data!!
                                            // The term range and the month list are only built from the first response
                                            if (monthFlag) {
                                                // term_start and term_end are read as epoch millis.
                                                // When either is missing, that bound falls back to
                                                // the shown month, so the picker lists only that
                                                // month.
                                                if (mainObject.has("term_start")) {
                                                    startCalendar.timeInMillis =
                                                            mainObject["term_start"].asLong
                                                } else {
                                                    startCalendar.timeInMillis =
                                                            currentCalendar.timeInMillis
                                                }

                                                if (mainObject.has("term_end")) {
                                                    endCalendar.timeInMillis =
                                                            mainObject["term_end"].asLong
                                                } else {
                                                    endCalendar.timeInMillis =
                                                            currentCalendar.timeInMillis
                                                }
                                                // setUpCalender must run before getAllMonthName,
                                                // since the month list counts back from the possibly
                                                // capped endCalendar.
                                                setUpCalender()
                                                getAllMonthName()
                                                monthFlag = false
                                            }
                                            var name = ""
                                            var studentId = 0
                                            var visitedPointCount = "0"
                                            var notVisitedPointCount = "0"
                                            var presentPointCount = "0"
                                            var absentPointCount = "0"
                                            var holidayPointCount = "0"
                                            var uploadUrl = ""
                                            var vehicleId = 0
                                            // A missing status is treated as false, so such a
                                            // reply is parsed as vehicle data.
                                            mStatus =
                                                    if (mainObject.has("status")) mainObject["status"].asBoolean else false
                                            if (mStatus) {
                                                val jsonArrayInfo = mainObject.getAsJsonArray("info")
                                                // An empty info array shows the no-data text and
                                                // hides the list, while the date header stays
                                                // visible.
                                                if (jsonArrayInfo.size() > 0) {
                                                    tvNoData.visibility = View.INVISIBLE
                                                    alStudentSummary.clear()
                                                    val studentList =
                                                            ArrayList<StudentSummaryItem>()
                                                    for (studentIndex in 0 until jsonArrayInfo.size()) {
                                                        val jsonObj = jsonArrayInfo.get(
                                                                studentIndex
                                                        ).asJsonObject
                                                        val arrPresentDays = ArrayList<String>()
                                                        val arrAbsentDays = ArrayList<String>()
                                                        val arrHoliday = ArrayList<String>()
                                                        // Read for each item and defaulting to false, unlike
                                                        // the fields below, which are declared once for the
                                                        // whole reply.
                                                        val isRfid =
                                                                if (jsonObj.has("is_rfid")) jsonObj["is_rfid"].asBoolean else false
                                                        if (jsonObj.has("student_id")) studentId =
                                                                jsonObj["student_id"].asInt
                                                        if (jsonObj.has("student_name")) name =
                                                                jsonObj["student_name"].asString
                                                        if (jsonObj.has("image")) uploadUrl =
                                                                jsonObj["image"].asString
                                                        if (jsonObj.has("present_count")) presentPointCount =
                                                                jsonObj["present_count"].asString
                                                        if (jsonObj.has("absent_count")) absentPointCount =
                                                                jsonObj["absent_count"].asString
                                                        if (jsonObj.has("holiday_count")) holidayPointCount =
                                                                jsonObj["holiday_count"].asString

                                                        // When a day array is present but empty, its count
                                                        // is forced to "0" whatever the count field said.
                                                        // When the array is absent, the count field's value
                                                        // is kept.
                                                        if (jsonObj.has("present_days")) {
                                                            val jsonDaysArray =
                                                                    jsonObj.getAsJsonArray("present_days")
                                                            if (jsonDaysArray.size() > 0) {
                                                                for (daysIndex in 0 until jsonDaysArray.size()) {
                                                                    arrPresentDays.add(
                                                                            jsonDaysArray[daysIndex].asString
                                                                    )
                                                                }
                                                            } else {
                                                                presentPointCount = "0"
                                                            }
                                                        }

                                                        if (jsonObj.has("absent_days")) {
                                                            val jsonDaysArray =
                                                                    jsonObj.getAsJsonArray("absent_days")
                                                            if (jsonDaysArray.size() > 0) {
                                                                for (daysIndex in 0 until jsonDaysArray.size()) {
                                                                    arrAbsentDays.add(
                                                                            jsonDaysArray[daysIndex].asString
                                                                    )
                                                                }
                                                            } else {
                                                                absentPointCount = "0"
                                                            }
                                                        }

                                                        if (jsonObj.has("holiday_days")) {
                                                            val jsonDaysArray =
                                                                    jsonObj.getAsJsonArray("holiday_days")
                                                            if (jsonDaysArray.size() > 0) {
                                                                for (daysIndex in 0 until jsonDaysArray.size()) {
                                                                    arrHoliday.add(
                                                                            jsonDaysArray[daysIndex].asString
                                                                    )
                                                                }
                                                            } else {
                                                                holidayPointCount = "0"
                                                            }
                                                        }
                                                        val studentItem = StudentSummaryItem(
                                                                studentId,
                                                                name,
                                                                uploadUrl,
                                                                presentPointCount,
                                                                absentPointCount,
                                                                holidayPointCount,
                                                                arrPresentDays,
                                                                arrAbsentDays,
                                                                arrHoliday,
                                                                isRfid
                                                        )
                                                        studentList.add(studentItem)

                                                    }
                                                    // Each bus entry must hold bus_num, valid_from,
                                                    // valid_to and is_emergency. The two validity values
                                                    // arrive as strings and are converted with toLong,
                                                    // so a non-numeric value throws and the catch shows
                                                    // the error toast.
                                                    if (mainObject.has("bus_info")) {
                                                        val jsonBusInfo =
                                                                mainObject.getAsJsonArray("bus_info")
                                                        if (jsonBusInfo.size() > 0) {
                                                            for (i in 0 until jsonBusInfo.size()) {
                                                                val busNo =
                                                                        jsonBusInfo[i].asJsonObject["bus_num"].asString
                                                                val busValidStart =
                                                                        jsonBusInfo[i].asJsonObject["valid_from"].asString
                                                                val busValidTo =
                                                                        jsonBusInfo[i].asJsonObject["valid_to"].asString
                                                                val emergency =
                                                                        jsonBusInfo[i].asJsonObject["is_emergency"].asBoolean
                                                                alBusList.add(
                                                                        StudentSummaryItem.BusInfo(
                                                                                busNo,
                                                                                busValidStart.toLong(),
                                                                                busValidTo.toLong(),
                                                                                emergency
                                                                        )
                                                                )
                                                            }
                                                        }
                                                        StudentSummaryItem().busInfos =
                                                                alBusList
                                                    }

                                                    // Assigned only after every item has parsed, so a
                                                    // failure part way through leaves the previous list
                                                    // for click handling.
                                                    alStudentSummary = studentList
                                                    rvChildList.visibility = View.VISIBLE
                                                    layDateMain.visibility = View.VISIBLE
                                                    // mStatus is passed along so the adapter knows which
                                                    // kind of rows it holds.
                                                    adapter.addStudentData(studentList, mStatus)
                                                } else {
                                                    layDateMain.visibility = View.VISIBLE
                                                    rvChildList.visibility = View.INVISIBLE
                                                    tvNoData.visibility = View.VISIBLE
                                                }
                                            } else {
                                                // Vehicle mode follows the same pattern as the
                                                // student branch, with visited, not-visited and
                                                // holiday day lists in place of present, absent and
                                                // holiday.
                                                val jsonArrayInfo = mainObject.getAsJsonArray("info")
                                                if (jsonArrayInfo.size() > 0) {
                                                    tvNoData.visibility = View.INVISIBLE
                                                    alVehicleSummary.clear()
                                                    val vehicleList =
                                                            ArrayList<VehicleSummaryItem>()
                                                    for (vehicleIndex in 0 until jsonArrayInfo.size()) {
                                                        val jsonObj = jsonArrayInfo.get(
                                                                vehicleIndex
                                                        ).asJsonObject
                                                        val arrVisitedDays = ArrayList<String>()
                                                        val arrNotVisitedDays = ArrayList<String>()
                                                        val arrHoliday = ArrayList<String>()
                                                        if (jsonObj.has("vehicle_id")) vehicleId =
                                                                jsonObj["vehicle_id"].asInt
                                                        if (jsonObj.has("vehicle_no")) name =
                                                                jsonObj["vehicle_no"].asString
                                                        if (jsonObj.has("visited_point_count")) visitedPointCount =
                                                                jsonObj["visited_point_count"].asString
                                                        if (jsonObj.has("not_visited_point_count")) notVisitedPointCount =
                                                                jsonObj["not_visited_point_count"].asString
                                                        if (jsonObj.has("holiday_count")) holidayPointCount =
                                                                jsonObj["holiday_count"].asString

                                                        // Here too, an empty array forces its count to "0",
                                                        // and an absent array keeps the count field's value.
                                                        if (jsonObj.has("visited_days")) {
                                                            val jsonDaysArray =
                                                                    jsonObj.getAsJsonArray("visited_days")
                                                            if (jsonDaysArray.size() > 0) {
                                                                for (daysIndex in 0 until jsonDaysArray.size()) {
                                                                    arrVisitedDays.add(
                                                                            jsonDaysArray[daysIndex].asString
                                                                    )
                                                                }
                                                            } else {
                                                                visitedPointCount = "0"
                                                            }
                                                        }

                                                        if (jsonObj.has("not_visited_days")) {
                                                            val jsonDaysArray =
                                                                    jsonObj.getAsJsonArray("not_visited_days")
                                                            if (jsonDaysArray.size() > 0) {
                                                                for (daysIndex in 0 until jsonDaysArray.size()) {
                                                                    arrNotVisitedDays.add(
                                                                            jsonDaysArray[daysIndex].asString
                                                                    )
                                                                }
                                                            } else {
                                                                notVisitedPointCount = "0"
                                                            }
                                                        }

                                                        // Vehicle holidays come under the key holidays,
                                                        // while students use holiday_days.
                                                        if (jsonObj.has("holidays")) {
                                                            val jsonDaysArray =
                                                                    jsonObj.getAsJsonArray("holidays")
                                                            if (jsonDaysArray.size() > 0) {
                                                                for (daysIndex in 0 until jsonDaysArray.size()) {
                                                                    arrHoliday.add(
                                                                            jsonDaysArray[daysIndex].asString
                                                                    )
                                                                }
                                                            } else {
                                                                holidayPointCount = "0"
                                                            }
                                                        }
                                                        val vehicleItem = VehicleSummaryItem(
                                                                vehicleId,
                                                                name,
                                                                visitedPointCount,
                                                                notVisitedPointCount,
                                                                holidayPointCount,
                                                                arrVisitedDays,
                                                                arrNotVisitedDays,
                                                                arrHoliday
                                                        )
                                                        vehicleList.add(vehicleItem)
                                                    }
                                                    // Replaced together with the adapter data, so click
                                                    // positions index the rows that are shown.
                                                    alVehicleSummary = vehicleList
                                                    rvChildList.visibility = View.VISIBLE
                                                    layDateMain.visibility = View.VISIBLE
                                                    adapter.addVehicleData(vehicleList, mStatus)
                                                } else {
                                                    // Unlike the empty student case, this branch leaves
                                                    // the date header's visibility unchanged.
                                                    rvChildList.visibility = View.INVISIBLE
                                                    tvNoData.visibility = View.VISIBLE
                                                }
                                            }

                                        }
                                    } catch (e: Exception) {
                                        // The toast and hideLoading have their own guard, so a
                                        // failure while reporting the error is only printed and
                                        // never leaves onNext.
                                        try {
                                            hideLoading()
                                            makeToast(mContext.getString(R.string.oops_something_wrong_server))
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                        e.printStackTrace()
                                    }
                                }
                            }
                    )
        } else {
            openSettingDialog()
        }
    }

    /**
     * Inflates a new content view on each open and binds it to the shared monthAdapter, so the
     * checked row survives between openings until it is reset below.
     */
    private fun setUpMonthDialog() {
        val dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_change_month, null)
        // Not cancelable, so only Cancel or Apply closes the dialog.
        dialogChangeMonth.setCancelable(false)
        val rvChangeMonth = dialogView.findViewById<RecyclerView>(R.id.rvChangeMonth)
        rvChangeMonth.layoutManager = LinearLayoutManager(mContext)
        rvChangeMonth.adapter = monthAdapter
        // Runs before checkedPosition is set, so the picker opens with the currently shown month
        // selected.
        getMonthIndex()
        monthAdapter.checkedPosition = rbMonthIndex
        val btnCancel = dialogView.findViewById<Button>(com.welratec.btrackparent.R.id.btnCancel)
        val btnApply = dialogView.findViewById<Button>(R.id.btnApply)
        dialogChangeMonth.setContentView(dialogView)

        // A transparent window background lets the dialog layout's own shape show without the
        // default frame.
        dialogChangeMonth.window?.setBackgroundDrawable(
                ColorDrawable(Color.TRANSPARENT)
        )
        // Cancel leaves currentCalendar and the data untouched, although the adapter's checked
        // position may already have moved.
        btnCancel.setOnClickListener {
            dialogChangeMonth.dismiss()
        }

        btnApply.setOnClickListener {
            // With no month list yet (no successful response so far), the shown month is fetched again.
            alMonthMillis.getOrNull(monthAdapter.checkedPosition)?.let { currentCalendar.timeInMillis = it }
            // The header is updated before the new request, so it shows the chosen month while
            // loading.
            monthNameChange()
            getSummaryData()
            dialogChangeMonth.dismiss()
        }
        dialogChangeMonth.show()
    }

    /**
     * Compares only month and year, since the stored millis keep endCalendar's day and time. The
     * first match wins. With no match, or an empty list, rbMonthIndex keeps its earlier value.
     */
    private fun getMonthIndex() {
        val size = alMonthMillis.size
        for (i in 0 until size) {
            val cal = Calendar.getInstance()
            cal.timeInMillis = alMonthMillis[i]
            if (currentCalendar.get(Calendar.MONTH) == cal.get(Calendar.MONTH) && currentCalendar.get(
                            Calendar.YEAR
                    ) == cal.get(
                            Calendar.YEAR
                    )
            ) {
                rbMonthIndex = i
                return
            }
        }
    }

    /**
     * position indexes the list from the last non-empty reply, student or vehicle according to
     * mStatus. The detail screen receives the id as a string, the term bounds, the shown month and
     * the mode flag, so it can open on the same month and range.
     */
    override fun onRecycleViewItemClick(v: View?, position: Int) {
        if (isInternetAvailable()) {
            val itemId: String
            // Both branches build the same action and differ only in where the id comes from:
            // studentId for students, vehicleId for vehicles.
            if (mStatus) {
                itemId = alStudentSummary[position].studentId.toString()
                val action = SummaryFragmentDirections.actionSummaryFragmentToAttendanceSummaryFragment(
                        itemId,
                        startCalendar.timeInMillis,
                        endCalendar.timeInMillis,
                        currentCalendar.timeInMillis,
                        mStatus
                )
                NavHostFragment.findNavController(this).navigate(action)
            } else {
                itemId = alVehicleSummary[position].vehicleId.toString()
                val action = SummaryFragmentDirections.actionSummaryFragmentToAttendanceSummaryFragment(
                        itemId,
                        startCalendar.timeInMillis,
                        endCalendar.timeInMillis,
                        currentCalendar.timeInMillis,
                        mStatus
                )
                NavHostFragment.findNavController(this).navigate(action)
            }
        } else {
            // Offline taps open the settings dialog and do not navigate.
            openSettingDialog()
        }
    }
}
