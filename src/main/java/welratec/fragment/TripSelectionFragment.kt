/*
 * Lists the trip schedule for one student and moves to the point list screen when a trip is
 * tapped. onActivityCreated gets the ConfigurationViewModel and sets up the RecyclerView with a
 * TripAdapter that reports clicks back to this fragment. It then reads the navigation arguments,
 * passes the id and the configuration items to the adapter, and fetches trips once. The fetched
 * list stays in alTrip so its size can be forwarded along with the tapped trip.
 */
package welratec.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import welratec.adapter.TripAdapter
import welratec.btrackparent.R
import welratec.model.TripItem
import welratec.remote.ApiResponse
import welratec.widget.BaseFragment
import welratec.widget.BaseObserver
import welratec.widget.ConfigurationViewModel

class TripSelectionFragment : BaseFragment(), TripAdapter.OnClickListener {
    lateinit var adapter: TripAdapter
    private lateinit var configureViewModel: ConfigurationViewModel

    private var studentId = ""
    private var studentName = ""
    private var totalChildren = 0
    /**
     * The last trip list received. onTripClick passes its size on as the trip count.
     */
    private var alTrip = arrayListOf<TripItem.TripInfo>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_trip_selection, container, false)
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)

        // The owner is mContext, not this fragment, so the configuration list comes from the
        // instance held by that owner.
        configureViewModel = ViewModelProviders.of(mContext).get(ConfigurationViewModel::class.java)

        adapter = TripAdapter(context!!, this)
        requireView().findViewById<RecyclerView>(R.id.rvTrips).layoutManager = LinearLayoutManager(context!!)
        requireView().findViewById<RecyclerView>(R.id.rvTrips).adapter = adapter

        // Arguments are read after the adapter exists but before setStudentId, so the adapter gets
        // the id from the arguments. With no arguments, studentId stays the empty string.
        arguments?.let {
            val args = TripSelectionFragmentArgs.fromBundle(it)
            studentId = args.studentId
            studentName = args.studentName
            totalChildren = args.totalChildren
        }
        adapter.setStudentId(studentId)
        adapter.setConfigureItemList(configureViewModel.configureItemList)

        requireView().findViewById<AppCompatImageButton>(R.id.ivBack).setOnClickListener {
            it.findNavController().popBackStack()
        }

        // Runs once for each onActivityCreated call, after studentId is known.
        getTripData()
    }

    private fun getTripData() {
        if (isInternetAvailable()) {
            showLoading()
            // studentId must parse as an Int, because toInt throws NumberFormatException
            // otherwise. The argument default of "0" sends 0.
            remote.getTripData("getTripScheduleData", studentId.toInt(), helper.getUserTimeZone()).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<ApiResponse<TripItem>>(this) {
                    override fun onNext(modelResponse: ApiResponse<TripItem>) {
                        super.onNext(modelResponse)
                        if (modelResponse.isSuccess) {
                            // The payload's tripInfo replaces alTrip. An empty list shows tvNoData
                            // but is still passed to addData.
                            alTrip = modelResponse.data.tripInfo
                            if (alTrip.size == 0) {
                                requireView().findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
                            }
                            adapter.addData(alTrip)
                        } else {
                            requireView().findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
                        }
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                        requireView().findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
                    }
                })
        } else {
            openSettingDialog()
        }
    }

    /**
     * Sends the student id and name, the number of trips in alTrip, totalChildren and the tapped
     * trip to the point list screen.
     */
    override fun onTripClick(tripItem: TripItem.TripInfo) {
        val action = TripSelectionFragmentDirections.actionTripSelectionFragmentToPointListFragment(
            studentId,
            studentName, alTrip.size, totalChildren, tripItem
        )
        NavHostFragment.findNavController(this).navigate(action)
    }

}
