/*
 * Shows a student's trip points in a list and opens the map screen for a tapped point.
 * onActivityCreated copies the navigation arguments into fields and builds the PointAdapter with
 * the preselected point id. It then calls getChildPoint, which fetches the points off the main
 * thread and hands the results to the adapter back on the main thread. The heading is chosen from
 * the pickup and drop flags. onPointClick forwards the stored student and trip fields, with the
 * tapped point, to the map destination. The fields must be filled from the arguments before the
 * request runs, because getChildPoint sends studentId and tripId.
 */
package welratec.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import welratec.adapter.PointAdapter
import welratec.btrackparent.R
import welratec.model.PointItem
import welratec.remote.ApiResponse
import welratec.widget.BaseFragment
import welratec.widget.BaseObserver

/**
 * Passed to the adapter as its click listener, so taps on a point arrive in onPointClick.
 */
class PointListFragment : BaseFragment(), PointAdapter.OnClickListener {

    private lateinit var adapter: PointAdapter
    private var studentId: String = ""
    private var studentName: String = ""
    private var tripId: Int = 0
    private var tripName: String = ""
    private var totalTrips: Int = 0
    private var totalChildren: Int = 0
    private var alPoint = arrayListOf<PointItem>()
    /**
     * Point id already chosen for the student on this trip; the adapter is given it so it can mark
     * that point, and it stays 0 when there are no arguments.
     */
    private var selectedPointId = 0
    /**
     * Both flags start true, so without arguments the combined pickup-and-drop heading is shown.
     */
    private var isPickupAvailable = true
    private var isDropAvailable = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_point_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // With no arguments every field keeps its default, so the request goes out with an empty
        // studentId and tripId 0.
        arguments?.let {
            val args: PointListFragmentArgs = PointListFragmentArgs.fromBundle(it)
            requireView().findViewById<AppCompatTextView>(R.id.tvChildName).text = args.studentName
            studentName = args.studentName
            studentId = args.studentId
            totalTrips = args.totalTrips
            totalChildren = args.totalChildren
            tripId = args.tripInfo.tripId
            tripName = args.tripInfo.tripName
            isPickupAvailable = args.tripInfo.isPickupAvailable
            isDropAvailable = args.tripInfo.isDropAvailable
            selectedPointId = args.tripInfo.studentInfo?.studentPointId!!
        }
        // The adapter is built after the arguments are read, so the selected id is set before any
        // items arrive.
        adapter = PointAdapter(mContext, this)
        adapter.setSelectedPointId(selectedPointId)
        requireView().findViewById<RecyclerView>(R.id.rvPoints).layoutManager = LinearLayoutManager(mContext)
        requireView().findViewById<RecyclerView>(R.id.rvPoints).adapter = adapter
        // The fetch starts only after the adapter is attached, because onNext calls
        // adapter.addItem.
        getChildPoint()
        requireView().findViewById<AppCompatImageButton>(R.id.ivBack).setOnClickListener { it.findNavController().popBackStack() }
        // Example: pickup true and drop false gives the pickup text; both false falls into the
        // else branch and gives the drop text.
        if (isPickupAvailable && isDropAvailable) {
            requireView().findViewById<AppCompatTextView>(R.id.tvPoint).text = mContext.getString(R.string.select_point_for_pickup_drop)
        } else if (isPickupAvailable) {
            requireView().findViewById<AppCompatTextView>(R.id.tvPoint).text = mContext.getString(R.string.select_point_for_pickup)
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tvPoint).text = mContext.getString(R.string.select_point_for_drop)
        }
    }

    /**
     * Without connectivity no request is made and the settings dialog opens instead, leaving the
     * list empty.
     */
    private fun getChildPoint() {
        if (isInternetAvailable()) {
            showLoading()
            // The request runs on a new thread, and results are observed on the main thread so
            // onNext and onError can update views.
            remote.getChildPoint("getStudentTripPointDetails", studentId, null, tripId, helper.getUserTimeZone())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : BaseObserver<ApiResponse<ArrayList<PointItem>>>(this) {
                        override fun onNext(value: ApiResponse<ArrayList<PointItem>>) {
                            super.onNext(value)
                            if (value.isSuccess) {
                                alPoint = value.data
                                // Only the first entry's student points decide whether the empty
                                // message appears, as does an empty list; the whole list still goes
                                // to the adapter.
                                if (alPoint.isEmpty() || alPoint[0].studentPoints.size == 0) requireView().findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
                                adapter.addItem(alPoint)
                            } else {
                                requireView().findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
                            }
                        }

                        // After the base observer's handling, any error also shows the no-data
                        // text.
                        override fun onError(e: Throwable) {
                            super.onError(e)
                            requireView().findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
                        }
                    })
        } else openSettingDialog()
    }

    /**
     * Only the tapped StudentPoints entry is sent on; the enclosing pointItem is not used.
     */
    override fun onPointClick(pointItem: PointItem, item: PointItem.StudentPoints) {
        NavHostFragment.findNavController(this).navigate(PointListFragmentDirections.actionPointListFragmentToMapFragment(studentId,
                studentName, tripId, tripName, totalTrips, totalChildren, item))
    }
}
