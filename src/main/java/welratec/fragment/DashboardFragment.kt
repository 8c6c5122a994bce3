/*
 * Shows today's bus and trip status for each of the parent's children and keeps it refreshed while
 * the screen is in the foreground. onResume starts an Rx interval, and each tick calls
 * getDashboardData, which asks the server for the current day's window and pushes the result into
 * DashboardAdapter. onPause and onDestroyView dispose that interval. Leaving the screen always
 * goes through cancelTimer first. That happens when the response holds a single child whose trip
 * is still running, or when a row is tapped, and the app then opens either the detail screen or
 * the profile screen.
 */
package welratec.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Calendar
import java.util.concurrent.TimeUnit

import welratec.adapter.DashboardAdapter
import welratec.btrackparent.R
import welratec.extra.Constants
import welratec.extra.DateUtility
import welratec.model.DashboardItem
import welratec.remote.ApiResponse
import welratec.widget.BaseFragment
import welratec.widget.BaseObserver
import welratec.widget.BaseView

class DashboardFragment : BaseFragment(), DashboardAdapter.OnNextClickListener {

    private lateinit var dashboardAdapter: DashboardAdapter
    /**
     * Holds the last list received. Each response replaces it, and an unsuccessful response or a
     * request error replaces it with an empty list before it reaches the adapter.
     */
    private var alDashboardData = ArrayList<DashboardItem>()
    /**
     * Starts false and is set by the first timer tick. Nothing in this class sets it back. So only
     * a tick that still sees it false shows the loader, or opens the settings dialog when offline.
     */
    private var isDialogOpen: Boolean = false

    companion object {
        /**
         * Lives in the companion object, so it is shared by every instance of this fragment. Each
         * startRxTimer overwrites it, and cancelTimer disposes only the subscription stored most
         * recently.
         */
        private var timerDisposable: Disposable? = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // getDashboardData, and LiveTrackingFragment's status poll on the detail screen opened from
        // here, only request while this is true.
        helper.isFromLiveTracking = true
        // Fills the header with today's day and month/year as formatted by DateUtility.
        requireView().findViewById<AppCompatTextView>(R.id.tvDate).apply { this.text = DateUtility.getTodayDay() }
        requireView().findViewById<AppCompatTextView>(R.id.tvMonthYear).apply { this.text = DateUtility.getTodayYear() }

        // Passing this fragment as the listener routes row taps to onNextClick.
        dashboardAdapter = DashboardAdapter(this, mContext)

        requireView().findViewById<RecyclerView>(R.id.rvStudentList).apply {
            layoutManager = LinearLayoutManager(mContext)
            adapter = dashboardAdapter
        }
    }

    /**
     * Does nothing unless helper.isFromLiveTracking is true. When offline, it opens the settings
     * dialog instead of requesting.
     */
    private fun getDashboardData() {
        if (helper.isFromLiveTracking) {
            if (isInternetAvailable()) {
                // Both the start and end of the window are derived from the current time, so each
                // call requests the day the device is in at that moment. The request runs on a new
                // thread and the result is delivered on the main thread, where the adapter and
                // views are touched.
                remote.getDashboardData("getBusAndStudentStatus", helper.parentId, helper.userTimeZone,
                    DateUtility.startDateTime(Calendar.getInstance().timeInMillis),
                    DateUtility.endDateTime(Calendar.getInstance().timeInMillis)
                ).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : BaseObserver<ApiResponse<ArrayList<DashboardItem>>>(this@DashboardFragment) {
                        override fun onNext(t: ApiResponse<ArrayList<DashboardItem>>) {
                            super.onNext(t)
                            // Any exception while handling the response is printed and swallowed.
                            // This includes requireView throwing IllegalStateException once the
                            // fragment no longer has a view.
                            try {
                                if (t.isSuccess) {
                                    // A successful response with null data leaves both the list
                                    // and the views as they were.
                                    if (t.data != null) {
                                        alDashboardData = t.data!!
                                        if (alDashboardData.isNotEmpty()) {
                                            if (requireView().findViewById<AppCompatTextView>(R.id.tvNoData) != null) {
                                                requireView().findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.GONE
                                            }
                                            // A single child with an ongoing trip opens its detail screen directly
                                            if (alDashboardData.size == 1 && !alDashboardData[0].isTripOver) {
                                                // The timer is stopped before navigating away, so no
                                                // further ticks request data for this screen.
                                                cancelTimer()
                                                Constants.OPEN_FROM_DASHBOARD = true
                                                // The third argument marks the detail screen as
                                                // opened for the single-child case. onNextClick
                                                // passes false here.
                                                var directions = DashboardFragmentDirections.actionDashboardFragmentToDashboardDetailFragment(true, alDashboardData[0], true)
                                                NavHostFragment.findNavController(this@DashboardFragment).navigate(directions)
                                            }
                                            // The adapter still receives the list even when
                                            // navigation to the detail screen has just been
                                            // triggered.
                                            dashboardAdapter.addItem(alDashboardData)
                                        } else {
                                            dashboardAdapter.addItem(alDashboardData)
                                            requireView().findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
                                        }
                                    }
                                } else {
                                    // An unsuccessful response empties the list and shows the
                                    // no-data message.
                                    alDashboardData = ArrayList()
                                    dashboardAdapter.addItem(alDashboardData)
                                    requireView().findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        override fun onError(e: Throwable) {
                            super.onError(e)
                            alDashboardData = ArrayList()
                            dashboardAdapter.addItem(alDashboardData)
                            requireView().findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
                        }
                    })
            } else {
                openSettingDialog()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        cancelTimer()
    }

    /**
     * Pairs with onResume, so polling runs only while the fragment is resumed.
     */
    override fun onPause() {
        super.onPause()
        cancelTimer()
    }

    override fun onResume() {
        super.onResume()
        startRxTimer()
    }

    // Refreshes the dashboard immediately and then every 30 seconds
    private fun startRxTimer() {
        // The interval waits on the io scheduler but emits on the main thread, so onNext can call
        // UI methods directly.
        Observable.interval(0, 30, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                // The Disposable is stored before the first emission, so cancelTimer can stop the
                // interval from any later tick.
                override fun onSubscribe(d: Disposable) {
                    timerDisposable = d
                }

                // Errors and completion are ignored. An interval without a take or limit does not
                // complete by itself.
                override fun onError(e: Throwable) {

                }

                override fun onComplete() {

                }

                // When online, each tick requests data. When offline, the loader is hidden and the
                // settings dialog opens only if isDialogOpen is still false.
                override fun onNext(aLong: Long) {
                    if (isInternetAvailable()) {
                        if (!isDialogOpen) showLoading()
                        isDialogOpen = true
                        getDashboardData()
                    } else {
                        hideLoading()
                        if (!isDialogOpen) {
                            openSettingDialog()
                            isDialogOpen = true
                        }
                    }
                }
            })
    }

    /**
     * Also hides the loader, so a request still in flight does not leave it showing after leaving.
     * The safe call makes this a no-op before any timer has started.
     */
    private fun cancelTimer() {
        hideLoading()
        timerDisposable?.dispose()
    }

    /**
     * When offline, it only opens the settings dialog. Otherwise it sets
     * Constants.OPEN_FROM_DASHBOARD and stops polling before choosing where to go.
     */
    override fun onNextClick(dashboardItem: DashboardItem) {
        if (isInternetAvailable()) {
            Constants.OPEN_FROM_DASHBOARD = true
            cancelTimer()
            if (dashboardItem.isAllocated) {
                // An allocated child whose trip is over stays on this screen, which refreshes again.
                if (!dashboardItem.isTripOver) {
                    var directions = DashboardFragmentDirections.actionDashboardFragmentToDashboardDetailFragment(true, dashboardItem, false)
                    NavHostFragment.findNavController(this).navigate(directions)
                } else {
                    // The timer was cancelled above, so it is restarted here to resume refreshing.
                    startRxTimer()
                }
            } else {
                // An unallocated child opens the profile screen. The student id is handed over
                // through a static field on ProfileFragment, not through navigation arguments.
                ProfileFragment.studentId = dashboardItem.studentId
                NavHostFragment.findNavController(this).navigate(R.id.action_dashboardFragment_to_profileFragment)
            }
        } else {
            openSettingDialog()
        }
    }
}
