/*
 * Shows the alerts for one day, fetched from the remote service with helper.parentId, and lets the
 * user pick another day or filter the shown list with a search query. onActivityCreated sets up
 * the adapter, list, search box and date picker, and starts loading the current day. Applying a
 * date in the picker reloads through getNotification, which empties the adapter and then fills it
 * from the response. The response also sets the academic start and end that bound the picker. A
 * scroll listener keeps the date label in step with the first visible item, and opening or closing
 * search hides and restores the date controls.
 */
package welratec.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import welratec.adapter.NotificationAdapter
import welratec.btrackparent.R
import welratec.dialogs.DateTimePickerDialog
import welratec.extra.DateUtility
import welratec.model.NotificationItem
import welratec.remote.ApiResponse
import welratec.widget.BaseFragment
import welratec.widget.BaseObserver

class NotificationFragment : BaseFragment(), DateTimePickerDialog.DateTimePickerClickIntegration,
    View.OnClickListener {

    /**
     * Created in onActivityCreated; every listener and callback below assumes that has already
     * run.
     */
    lateinit var mAdapter: NotificationAdapter
    private var disposable: Disposable? = null
    /**
     * Fixed at fragment creation and used only for the first label and the first load; the scroll
     * listener declares its own local of the same name.
     */
    private var calendar: Calendar = Calendar.getInstance()
    /**
     * Epoch milliseconds taken from the response's academic start, or the current time when either
     * bound is empty; handed to the picker as its start term, as end is as its end term.
     */
    var start: Long = 0
    var end: Long = 0
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Last loaded list, replaced by a fresh empty list each time a load starts, so it is empty
     * while a request is pending or after one fails; its size decides the no-data label when
     * search opens or closes and when the picker is cancelled.
     */
    private var alNotification: ArrayList<NotificationItem.Alert> = arrayListOf()
    /**
     * Index of the first visible row from the last scroll, or -1 (RecyclerView.NO_POSITION) when
     * no row is visible.
     */
    var position: Int = 0
    private lateinit var dateTimePickerDialog: DateTimePickerDialog
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Forces AppTheme onto the context's theme before inflating, so the layout's theme
        // attributes resolve from that style.
        mContext.theme.applyStyle(R.style.AppTheme, true)
        return inflater.inflate(R.layout.fragment_notification, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The label starts at the current day, matching the range of the first load.
        requireView().findViewById<AppCompatTextView>(R.id.toDate).text =
            DateUtility.getFullDateInWords(calendar)
        initSearchView()
        mAdapter = NotificationAdapter()
        requireView().findViewById<RecyclerView>(R.id.rvNotification).adapter = mAdapter
        // A load starts only with a network and a non-empty base URL; otherwise the adapter stays
        // empty and the user gets a toast or the settings dialog.
        if (isInternetAvailable()) {
            if (helper.baseUrl != null && helper.baseUrl != "") {
                getNotification(
                    DateUtility.startDateTime(calendar.timeInMillis),
                    DateUtility.endDateTime(calendar.timeInMillis)
                )
            } else {
                makeToast(resources.getString(R.string.please_contact_support_team))
            }
        } else {
            openSettingDialog()
        }
        // Sets layoutManager before the scroll listener below can read it; the response arrives
        // through the main thread only after this method returns.
        initRecyclerView()

        dateTimePickerDialog = DateTimePickerDialog(mContext)

        // The dialog's window is checked for null before it is given a transparent background.
        if (dateTimePickerDialog.window != null)
            dateTimePickerDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Routes the dialog's buttons to onApplyClick and onCancelClick.
        dateTimePickerDialog.setClickIntegration(this)

        requireView().findViewById<RecyclerView>(R.id.rvNotification)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    position = layoutManager.findFirstVisibleItemPosition()
                    if (position >= 0) {
                        val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)
                        // Stays at the current time if parsing fails, so a malformed item date
                        // makes the label show the current day.
                        var calendar = Calendar.getInstance()

                        try {
                            // Reads the item's date with the fixed pattern dd-MM-yyyy in the
                            // English locale, so only the day, month and year reach the label.
                            val itemDate =
                                dateFormat.parse(mAdapter.getItemAtPosition(position).date)
                            calendar.time = itemDate
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                        requireView().findViewById<AppCompatTextView>(R.id.toDate).text =
                            DateUtility.getFullDateInWords(calendar)

                    }

                }
            })

        requireView().findViewById<AppCompatTextView>(R.id.toDate).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.ivCalendar).setOnClickListener(this)

    }

    override fun onClick(v: View?) {
        // Either date control first collapses the search box, which clears its query, before the
        // picker opens.
        requireView().findViewById<SearchView>(R.id.searchView).clearFocus()
        requireView().findViewById<SearchView>(R.id.searchView).onActionViewCollapsed()
        when (v!!.id) {
            R.id.toDate -> openDateTimePickerDialog()
            R.id.ivCalendar -> openDateTimePickerDialog()
        }
    }

    private fun initSearchView() {
        // search_close_btn is the close icon inside the AppCompat SearchView layout; it is given
        // the app's own drawable.
        val closeButton: ImageView = requireView().findViewById<SearchView>(R.id.searchView)
            .findViewById(R.id.search_close_btn)
        closeButton.setImageResource(R.drawable.ic_close)
        requireView().findViewById<SearchView>(R.id.searchView).setIconifiedByDefault(true)
        requireView().findViewById<SearchView>(R.id.searchView).queryHint =
            mContext.getString(R.string.search)
        // Int.MAX_VALUE lets the expanded search box take the full available width.
        requireView().findViewById<SearchView>(R.id.searchView).maxWidth = Int.MAX_VALUE
        requireView().findViewById<SearchView>(R.id.searchView)
            .setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                override fun onQueryTextSubmit(query: String): Boolean {
                    // The filter runs off the main thread and calls the listener back on the main
                    // thread with the number of matches.
                    mAdapter.filter.filter(query, object : Filter.FilterListener {
                        override fun onFilterComplete(count: Int) {
                            // No-data is shown only when a non-empty query matches nothing; a
                            // count of 0 with an empty query hides it.
                            if (count == 0 && query != "") requireView().findViewById<TextView>(
                                R.id.tvNoData
                            ).visibility =
                                View.VISIBLE else requireView().findViewById<TextView>(R.id.tvNoData).visibility =
                                View.GONE
                        }
                    })
                    // Dropping focus after a submit hides the keyboard.
                    requireView().findViewById<SearchView>(R.id.searchView).clearFocus()


                    // Returning true marks the submit as handled, so SearchView takes no default
                    // action.
                    return true
                }

                // Filters again on every change to the text, with the same no-data rule as a
                // submit; any exception is printed and the listing keeps its last state.
                override fun onQueryTextChange(newText: String): Boolean {
                    try {
                        mAdapter.filter.filter(newText, object : Filter.FilterListener {
                            override fun onFilterComplete(count: Int) {

                                if (count == 0 && newText != "") requireView().findViewById<TextView>(
                                    R.id.tvNoData
                                ).visibility =
                                    View.VISIBLE else requireView().findViewById<TextView>(R.id.tvNoData).visibility =
                                    View.GONE
                            }
                        })
                    } catch (e: Exception) {
                        e.printStackTrace()

                    }
                    return true
                }
            })

        val searchEditText: SearchView.SearchAutoComplete =
            requireView().findViewById<SearchView>(R.id.searchView)
                .findViewById(R.id.search_src_text)
        searchEditText.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite))
        searchEditText.setHintTextColor(ContextCompat.getColor(mContext, R.color.colorWhite))
        requireView().findViewById<SearchView>(R.id.searchView).clearFocus()
        requireView().findViewById<SearchView>(R.id.searchView)
            .setOnSearchClickListener(object : View.OnClickListener {

                override fun onClick(view: View?) {
                    // When search opens, no-data follows only whether anything was loaded, and the
                    // date controls are hidden until search closes.
                    if (alNotification.size == 0) {
                        requireView().findViewById<TextView>(R.id.tvNoData).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                    }

                    requireView().findViewById<AppCompatTextView>(R.id.toDate).visibility =
                        View.GONE
                    requireView().findViewById<AppCompatImageView>(R.id.ivCalendar).visibility =
                        View.GONE

                }
            })

        requireView().findViewById<SearchView>(R.id.searchView)
            .setOnCloseListener(object : SearchView.OnCloseListener {
                override fun onClose(): Boolean {
                    // With an empty list, no-data is shown only while the query is empty; a loaded
                    // list always hides it.
                    if (alNotification.size == 0) {
                        if (requireView().findViewById<SearchView>(R.id.searchView)
                                .getQuery().length == 0
                        )
                            requireView().findViewById<TextView>(R.id.tvNoData).visibility =
                                View.VISIBLE
                        else
                            requireView().findViewById<TextView>(R.id.tvNoData).visibility =
                                View.GONE
                    } else {
                        requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                    }
                    requireView().findViewById<AppCompatTextView>(R.id.toDate).visibility =
                        View.VISIBLE
                    requireView().findViewById<AppCompatImageView>(R.id.ivCalendar).visibility =
                        View.VISIBLE
                    // Returning false lets SearchView carry out its default close, clearing the
                    // query and returning to its icon.
                    return false
                }
            })
    }

    private fun openDateTimePickerDialog() {
        dateTimePickerDialog.show()
    }

    private fun initRecyclerView() {
        // A vertical, non-reversed list.
        layoutManager =
            LinearLayoutManager(activity as Context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvNotification).layoutManager = layoutManager

    }

    private fun getNotification(fromDate: String, toDate: String) {
        // hideLoading is called in onDestroyView.
        showLoading()
        // Cleared before the request, so the previous day's items never show under the new date,
        // even if the request fails; a request still on its way is dropped.
        mAdapter.clear()
        alNotification = arrayListOf()
        disposable?.dispose()
        // Sends the string "getAlertReportSchool", the parent id, the user's time zone and the
        // day's start and end strings built by DateUtility; the request runs on a new thread and
        // its results come back on the main thread.
        remote.getNotificationList(
            "getAlertReportSchool", helper.parentId,
            helper.userTimeZone, fromDate, toDate
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<ApiResponse<NotificationItem>>(this) {
                override fun onSubscribe(d: Disposable) {
                    super.onSubscribe(d)
                    // Only the latest subscription is kept, for cancelling by the next load or in
                    // onDestroyView.
                    disposable = d
                }

                override fun onNext(value: ApiResponse<NotificationItem>) {
                    super.onNext(value)
                    // Only a successful response changes anything; any other response leaves the
                    // adapter empty and the no-data label as it was.
                    if (value.isSuccess()) {
                        val notificationItem: NotificationItem = value.data
                        // If either bound is empty, both become the current time, so the picker's
                        // term is that single moment; otherwise each is read as a decimal Long.
                        if (notificationItem.academicStart.equals(
                                "",
                                ignoreCase = true
                            ) || notificationItem.academicEnd.equals("", ignoreCase = true)
                        ) {
                            start = Calendar.getInstance().timeInMillis
                            end = Calendar.getInstance().timeInMillis
                        } else {
                            start = notificationItem.academicStart.toLong()
                            end = notificationItem.academicEnd.toLong()
                        }
                        dateTimePickerDialog.setStartTerm(start)
                        dateTimePickerDialog.setEndTerm(end)
                        // The response list becomes the list that the search and cancel handlers
                        // check.
                        alNotification = notificationItem.alertData
                        if (alNotification.size > 0) {
                            requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                            mAdapter.addData(alNotification)
                        } else {
                            requireView().findViewById<TextView>(R.id.tvNoData).visibility =
                                View.VISIBLE
                        }
                    }
                }

                // The adapter was emptied when the load started, so a failure shows no-data over
                // an empty list.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    requireView().findViewById<TextView>(R.id.tvNoData).visibility =
                        View.VISIBLE
                }
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels a pending request so that its callbacks do not call requireView, which throws
        // once the view is gone.
        disposable?.dispose()
        hideLoading()
    }

    /**
     * The label takes the picked date before the reload, and the load follows the same network and
     * base-URL checks as the first load.
     */
    override fun onApplyClick(calFrom: Calendar) {
        requireView().findViewById<AppCompatTextView>(R.id.toDate).text =
            DateUtility.getFullDateInWords(calFrom)
        dateTimePickerDialog.dismiss()
        if (isInternetAvailable()) {
            if (helper.baseUrl != null && helper.baseUrl != "") {
                getNotification(
                    DateUtility.startDateTime(calFrom.timeInMillis),
                    DateUtility.endDateTime(calFrom.timeInMillis)
                )
            } else {
                makeToast(resources.getString(R.string.please_contact_support_team))
            }
        } else {
            openSettingDialog()
        }
    }

    /**
     * Cancelling restores no-data according to the last loaded list and makes the date label
     * visible; the calendar icon is left as it is.
     */
    override fun onCancelClick() {
        dateTimePickerDialog.dismiss()
        if (alNotification.size == 0) {
            requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
        }
        requireView().findViewById<AppCompatTextView>(R.id.toDate).visibility = View.VISIBLE

    }
}
