/*
 * Shows one day's status timeline for either a student or a vehicle, and refreshes it on a
 * 60-second Rx timer while the fragment is resumed. getInstance fixes the day and which id is
 * sent. onActivityCreated connects the RecyclerView to a TimelineAdapter. onResume starts the
 * timer, and each tick calls getTimeLineData; onPause disposes the timer through the handle held
 * in the companion. The first non-empty response fills the adapter with the whole list, and later
 * responses only append entries past the count already held, so the list grows without reloading.
 */
package welratec.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Calendar
import java.util.concurrent.TimeUnit

import welratec.adapter.TimelineAdapter
import welratec.btrackparent.R
import welratec.extra.Constants
import welratec.extra.DateUtility
import welratec.model.TimelineItem
import welratec.remote.ApiResponse
import welratec.widget.BaseFragment
import welratec.widget.BaseObserver

class TimelineFragment : BaseFragment() {

    private lateinit var adapter: TimelineAdapter
    /**
     * Items already handed to the adapter. Its size decides whether a response fills the list or
     * only appends the tail.
     */
    private var alTimeline = arrayListOf<TimelineItem>()
    /**
     * The day whose start and end bounds are sent to the server. getInstance sets it; otherwise it
     * holds the time at construction.
     */
    private var currentCalendar = Calendar.getInstance()
    /**
     * After getInstance, exactly one of studentId and vehicleId is non-null, and that choice
     * decides whether the timeline is fetched per student or per vehicle.
     */
    private var studentId: String? = null
    private var vehicleId: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_timeline, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        adapter = TimelineAdapter(mContext)
        // Cleared here so that a recreated view starts from an empty list and the first response
        // takes the filling branch.
        alTimeline = arrayListOf()

        requireView().findViewById<RecyclerView>(R.id.rvTimeline).layoutManager =
            LinearLayoutManager(mContext)
        requireView().findViewById<RecyclerView>(R.id.rvTimeline).adapter = adapter
    }

    /**
     * Requests the timeline for currentCalendar's day and merges the result into the adapter on
     * the main thread. Without a connection it opens the settings dialog instead.
     */
    private fun getTimeLineData() {
        if (isInternetAvailable()) {
            // The request runs on a new thread, and results are observed on the main thread
            // because onNext changes views.
            remote.getTimelineData(
                "getStatusTimeline",
                studentId,
                vehicleId,
                helper.getUserTimeZone(),
                DateUtility.startDateTime(currentCalendar.timeInMillis),
                DateUtility.endDateTime(currentCalendar.timeInMillis),
                Constants.OPEN_FROM_DASHBOARD
            ).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<ApiResponse<ArrayList<TimelineItem>>>(this) {
                    override fun onNext(modelResponse: ApiResponse<ArrayList<TimelineItem>>) {
                        super.onNext(modelResponse)
                        if (modelResponse.isSuccess) {
                            if (modelResponse.data != null) {
                                requireView().findViewById<AppCompatTextView>(R.id.tvNoData).visibility =
                                    View.GONE

                                // First response with data: the payload replaces the list and goes
                                // to the adapter whole. An empty payload shows tvNoData instead.
                                if (alTimeline.size == 0) {
                                    alTimeline = modelResponse.data
                                    if (alTimeline.size > 0) {
                                        adapter.addData(alTimeline)
                                    } else {
                                        requireView().findViewById<AppCompatTextView>(R.id.tvNoData).visibility =
                                            View.VISIBLE
                                    }
                                } else {
                                    // Later responses only append: indices below alTimeline.size
                                    // are skipped. With 3 items held and 5 returned, indices 3 and
                                    // 4 go to insertData. Entries already held are not compared or
                                    // updated.
                                    for (i in 0 until modelResponse.data.size) {
                                        if (alTimeline.size < i + 1) {
                                            adapter.insertData(modelResponse.data[i])
                                            requireView().findViewById<RecyclerView>(R.id.rvTimeline)
                                                .smoothScrollToPosition(alTimeline.size)
                                        }
                                    }
                                }
                                // Scrolls to the end after every successful response with data, so
                                // the newest entry stays in view.
                                requireView().findViewById<RecyclerView>(R.id.rvTimeline)
                                    .smoothScrollToPosition(alTimeline.size)
                            } else {
                                requireView().findViewById<AppCompatTextView>(R.id.tvNoData).visibility =
                                    View.VISIBLE
                            }
                        }
                    }

                    // A failure shows tvNoData but leaves the items already in the adapter in
                    // place.
                    override fun onError(t: Throwable) {
                        super.onError(t)
                        requireView().findViewById<AppCompatTextView>(R.id.tvNoData).visibility =
                            View.VISIBLE
                    }
                })
        } else {
            openSettingDialog()
        }
    }

    override fun onResume() {
        super.onResume()
        startRxTimer()
    }

    override fun onPause() {
        super.onPause()
        hideLoading()
        cancelTimer()
    }

    /**
     * The first tick sets this and the class never clears it. Only the first tick can therefore
     * show the loading indicator or open the settings dialog from the tick handler.
     */
    private var isDialogOpen: Boolean = false

    // Refreshes the timeline every 60 seconds
    private fun startRxTimer() {
        // With an initial delay of 0, the first fetch runs as soon as the fragment resumes and
        // then every 60 seconds. Ticks arrive on the main thread.
        Observable.interval(0, 60, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<Any> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    // Stored in the companion so that cancelTimer, called from onPause, can stop
                    // this subscription.
                    timerDisposable = d
                }

                override fun onNext(aLong: Any) {
                    if (isInternetAvailable()) {
                        if (!isDialogOpen) {
                            showLoading()
                        }
                        isDialogOpen = true
                        getTimeLineData()
                    } else {
                        // Without a connection, every tick hides the loading indicator, but the
                        // settings dialog opens only if no earlier tick has set isDialogOpen.
                        hideLoading()
                        if (!isDialogOpen) {
                            openSettingDialog()
                            isDialogOpen = true
                        }
                    }
                }

                override fun onError(e: Throwable) {
                }
            })
    }

    companion object {
        /**
         * Held in the companion, so all TimelineFragment instances share it. Starting a timer in
         * one instance replaces the handle stored by any other.
         */
        private var timerDisposable: Disposable? = null

        /**
         * Disposes whichever timer subscribed last. A null handle is skipped, and disposing an
         * already disposed handle has no further effect.
         */
        fun cancelTimer() {
            timerDisposable?.let {
                it.dispose()
            }
        }

        /**
         * Builds a fragment for the given day in epoch milliseconds. isStudent decides whether id
         * is sent as the student id or the vehicle id, and the other id is left null.
         */
        fun getInstance(date: Long, isStudent: Boolean, id: String): TimelineFragment {
            return TimelineFragment().apply {
                currentCalendar = Calendar.getInstance()
                currentCalendar.timeInMillis = date
                if (isStudent) {
                    studentId = id
                    vehicleId = null
                } else {
                    studentId = null
                    vehicleId = id
                }
            }
        }
    }

}
