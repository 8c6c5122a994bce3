/*
 * Shows one child's name, photo and trip schedule, taken from a navigation argument, and lets the
 * user open a trip for editing. onActivityCreated reads the ChildItem, fills the header views and
 * attaches the trip adapter before calling getChildInfo, whose callback feeds that adapter.
 * getChildInfo requests the schedule on a new thread, handles the reply on the main thread and
 * switches the empty-state text on or off. A tap on a trip comes back through onTripClick, which
 * navigates on with both the child and the chosen trip.
 */
package welratec.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mikhaellopez.circularimageview.CircularImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import welratec.adapter.ProfileChildTripInfoAdapter
import welratec.btrackparent.R
import welratec.extra.ImageHelper
import welratec.model.ChildItem
import welratec.model.TripItem
import welratec.remote.ApiResponse
import welratec.widget.BaseFragment
import welratec.widget.BaseObserver

class ChildrenDetailFragment : BaseFragment(), ProfileChildTripInfoAdapter.OnClickListener {

    /**
     * The empty ChildItem stays in use if the fragment has no arguments.
     */
    private var childItem: ChildItem = ChildItem()
    private var alTrip: ArrayList<TripItem.TripInfo> = ArrayList()
    private lateinit var profileChildTripInfoAdapter: ProfileChildTripInfoAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile_children_info, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val drawable =
            requireView().findViewById<AppCompatImageButton>(R.id.ivBack).drawable
        // Tints the back arrow white; context!! throws if the fragment is not attached.
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context!!, R.color.colorWhite))
        arguments?.let {
            childItem = ChildrenDetailFragmentArgs.fromBundle(it).childItem
        }
        requireView().findViewById<AppCompatTextView>(R.id.tvChildName).text = childItem.studentName
        requireView().findViewById<RecyclerView>(R.id.rvTrips).layoutManager =
            LinearLayoutManager(mContext)
        profileChildTripInfoAdapter = ProfileChildTripInfoAdapter(mContext, this)
        requireView().findViewById<RecyclerView>(R.id.rvTrips).adapter = profileChildTripInfoAdapter
        // The name passed to the image loader is read back from the text view, which was just set
        // from studentName.
        ImageHelper.loadChildImage(mContext,
            requireView().findViewById<CircularImageView>(R.id.ivChild),
            requireView().findViewById<AppCompatTextView>(R.id.tvChildName).text.toString(),
            childItem.image)

        requireView().findViewById<AppCompatImageButton>(R.id.ivBack)
            .setOnClickListener { v -> v.findNavController().popBackStack() }

        getChildInfo()
    }

    private fun getChildInfo() {
        showLoading()
        if (isInternetAvailable()) {
            // The request sends a fixed action name, the student id as an Int and the user's time
            // zone from the session.
            remote.getTripData("getTripScheduleData", childItem.studentId.toInt(), helper.userTimeZone)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<ApiResponse<TripItem>>(this) {
                    override fun onNext(response: ApiResponse<TripItem>) {
                        super.onNext(response)
                        hideLoading()
                        if (response.isSuccess()) {
                            alTrip = response.data.tripInfo
                            // Hidden first so that a successful reply clears any earlier empty
                            // state; for example, a reply with 0 trips shows it again, while 3
                            // trips leave it hidden.
                            requireView().findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.GONE
                            if (alTrip.size == 0)
                                requireView().findViewById<AppCompatTextView>(R.id.tvNoData).visibility =
                                    View.VISIBLE

                            // The adapter is fed even when the list is empty.
                            profileChildTripInfoAdapter.addData(alTrip)
                        } else {
                            // A reply that is not a success shows the empty-state text and leaves
                            // the adapter as it was.
                            requireView().findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
                        }
                    }

                    // Request errors show the same empty-state text as an unsuccessful reply.
                    override fun onError(throwable: Throwable) {
                        super.onError(throwable)
                        requireView().findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
                    }
                })
        } else {
            // When offline no request is sent and the settings dialog opens instead.
            openSettingDialog()
        }
    }

    /**
     * The edit screen receives both the current child and the tapped trip.
     */
    override fun onTripClick(item: TripItem.TripInfo) {
        val action =
            ChildrenDetailFragmentDirections.actionChildrenDetailFragmentToEditPointFragment(
                childItem,
                item
        )
        findNavController().navigate(action)
    }

}
