/*
 * Lists the points a child can be assigned to on a trip and opens a map screen for the point the
 * user taps. onActivityCreated reads the child and trip info from the navigation arguments and
 * sets up PointAdapter with the student's current point id. It then picks the heading from the
 * pickup and drop flags and calls getChildPoint. getChildPoint fetches the points off the main
 * thread and fills the adapter on the main thread; with no connection it opens the settings dialog
 * instead. onPointClick forwards the child, reminder distance, tapped point, old point id and both
 * flags to the map fragment.
 */
package welratec.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_edit_point.*

import welratec.adapter.PointAdapter
import welratec.btrackparent.R
import welratec.model.ChildItem
import welratec.model.PointItem
import welratec.remote.ApiResponse
import welratec.widget.BaseFragment
import welratec.widget.BaseObserver

class EditPointFragment : BaseFragment(), PointAdapter.OnClickListener {

    private var tripId: Int = 0
    private var childItem = ChildItem()
    private var alPoint = arrayListOf<PointItem>()
    private lateinit var adapter: PointAdapter
    private var oldPointId: Int = 0
    private var reminderDistance: Int = 0
    private var isPickupAvailable: Boolean = true
    private var isDropAvailable: Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_edit_point, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        arguments?.let {
            val args = EditPointFragmentArgs.fromBundle(it)
            this.childItem = args.childItem
            this.tripId = args.tripInfo.tripId
            // Both studentPointId and reminderDistance need a non-null studentInfo; if it is null,
            // !! throws a NullPointerException before any view is set up.
            this.oldPointId = args.tripInfo.studentInfo?.studentPointId!!
            this.reminderDistance = args.tripInfo.studentInfo?.reminderDistance!!
            this.isPickupAvailable = args.tripInfo.isPickupAvailable
            this.isDropAvailable = args.tripInfo.isDropAvailable
        }
        adapter = PointAdapter(mContext, this)
        // The current point id is given to the adapter before any data is loaded, so it is already
        // set when addItem delivers the list.
        adapter.setSelectedPointId(oldPointId)
        rvPoints.layoutManager = LinearLayoutManager(context)
        rvPoints.adapter = adapter
        tvChildName.text = childItem.studentName
        tvNoData.visibility = View.GONE
        ivBack.setOnClickListener { it.findNavController().popBackStack() }
        when {
            isPickupAvailable && isDropAvailable -> tvPoint.text = mContext.getString(R.string.select_point_for_pickup_drop)
            isPickupAvailable -> tvPoint.text = mContext.getString(R.string.select_point_for_pickup)
            else -> tvPoint.text = mContext.getString(R.string.select_point_for_drop)
        }
        getChildPoint()
    }

    private fun getChildPoint() {
        if (isInternetAvailable()) {
            showLoading()
            // The request runs on a new thread and results come back on the main thread, because
            // the callbacks change views directly.
            remote.getChildPoint("getStudentTripPointDetails", childItem.studentId, null, tripId, getHelper().userTimeZone)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<ApiResponse<ArrayList<PointItem>>>(this) {
                    override fun onNext(value: ApiResponse<ArrayList<PointItem>>) {
                        super.onNext(value)
                        // A failed response or null data changes nothing: the list, the empty text
                        // and the adapter keep their current state.
                        if (value.isSuccess) {
                            value.data?.let {
                                alPoint = it
                                // Only the first entry's studentPoints decides between the list
                                // and the empty text; an empty list shows the empty text. The
                                // whole list is still handed to the adapter.
                                if (alPoint.isNotEmpty() && alPoint[0].studentPoints.size > 0) {
                                    rvPoints.visibility = View.VISIBLE
                                    tvNoData.visibility = View.GONE
                                } else {
                                    tvNoData.visibility = View.VISIBLE
                                }
                                adapter.addItem(alPoint)
                            }
                        }

                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        // On any error only the empty text is made visible; the adapter keeps
                        // whatever it already held.
                        tvNoData.visibility = View.VISIBLE
                    }
                })
        } else {
            openSettingDialog()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Hides the loading indicator when the view is torn down, whether or not the request has
        // finished.
        hideLoading()
    }

    /**
     * oldPointId is sent along with the tapped point, so the map screen receives both the previous
     * and the new choice. pointItem, the group the tap came from, is not forwarded.
     */
    override fun onPointClick(pointItem: PointItem, item: PointItem.StudentPoints) {
        val action = EditPointFragmentDirections.actionEditPointFragmentToEditPointMapFragment(
            this.childItem,
            this.reminderDistance,
            item,
            this.oldPointId,
            this.isPickupAvailable,
            this.isDropAvailable
        )
        NavHostFragment.findNavController(this).navigate(action)
    }
}
