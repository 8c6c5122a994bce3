/*
 * Shows one day's gallery images for a student or a vehicle, split into pickup and drop trips and
 * grouped by channel. Once the activity is created, the adapters and click handlers are set up and
 * one request is sent. Its response fills two pairs of parallel lists, channel names and channel
 * items, one pair for each trip type. The names feed the channel list. Tapping a channel's
 * position opens its images in a grid and hides the channel list until the back icon restores it.
 * The Pickup and Drop buttons and the drop flags decide which pair of lists each step reads.
 */
package welratec.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import kotlinx.android.synthetic.main.fragment_gallery.view.*
import welratec.adapter.ImageChannelListAdapter
import welratec.adapter.ImageListAdapter
import welratec.btrackparent.R
import welratec.extra.DateUtility
import welratec.extra.Utility
import welratec.model.Image
import welratec.model.ImageChannelListItem
import welratec.model.ImageListItem
import welratec.remote.ApiResponse
import welratec.widget.BaseFragment
import welratec.widget.BaseObserver

class GalleryFragment : BaseFragment(), View.OnClickListener,
    ImageChannelListAdapter.OnChannelClickListener {

    private lateinit var channelAdapter: ImageChannelListAdapter
    private lateinit var imageAdapter: ImageListAdapter
    /**
     * Becomes true once a response carries drop events, and only then does the back icon bring
     * back the trip-type toggle; nothing here sets it to false again.
     */
    private var isDropAvailable = false
    /**
     * Chooses which pair of lists onChannelClick reads. Showing drop channels after a response and
     * the Drop button set it, and the Pickup button clears it.
     */
    private var isDropSelected = false
    private var studentId: String? = null
    private var vehicleId: String? = null
    private var currentCalendar = Calendar.getInstance()
    /**
     * pickupChannelList and pickupImageList are kept parallel, so index i of the names is the name
     * of item i; this lets a tapped position map to its images.
     */
    private var pickupChannelList = ArrayList<String>()
    /**
     * dropChannelList and dropImageList are paired the same way for drop events.
     */
    private var dropChannelList = ArrayList<String>()
    private var pickupImageList = ArrayList<ImageChannelListItem>()
    private var dropImageList = ArrayList<ImageChannelListItem>()

    companion object {
        const val PARAM_STUDENT_ID = "student_id"
        const val PARAM_VEHICLE_ID = "vehicle_id"
        const val PARAM_FROM_DATE = "from_date"
        const val PARAM_TO_DATE = "to_date"

        // id is stored as a student id when isStudent is true and as a vehicle id otherwise, and
        // the other is left null, so the request sends exactly one of them.
        fun getInstance(currentTime: Long, isStudent: Boolean, id: String): GalleryFragment {
            val galleryFragment = GalleryFragment()
            galleryFragment.currentCalendar = Calendar.getInstance()
            galleryFragment.currentCalendar.timeInMillis = currentTime
            if (isStudent) {
                galleryFragment.studentId = id
                galleryFragment.vehicleId = null
            } else {
                galleryFragment.studentId = null
                galleryFragment.vehicleId = id
            }
            return galleryFragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_gallery, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        channelAdapter = ImageChannelListAdapter(mContext, this)
        requireView().rvChannelList.layoutManager = LinearLayoutManager(mContext)
        requireView().rvChannelList.adapter = channelAdapter
        imageAdapter = ImageListAdapter(mContext)
        // Images are laid out four per row.
        requireView().rvGalleryEvent.layoutManager = GridLayoutManager(context, 4)
        requireView().rvGalleryEvent.adapter = imageAdapter
        requireView().btnPickup.setOnClickListener(this)
        requireView().btnDrop.setOnClickListener(this)
        // Back returns from a channel's image grid to the channel list; the trip-type toggle,
        // which onChannelClick hid, returns only if drop events were received.
        requireView().ivBack.setOnClickListener {
            requireView().rvChannelList.visibility = View.VISIBLE
            if (isDropAvailable) {
                requireView().layTripType.visibility = View.VISIBLE
            }
            requireView().ivBack.visibility = View.GONE
            requireView().rvGalleryEvent.visibility = View.GONE
            requireView().tvChannelNoData.visibility = View.GONE
            requireView().tvNoData.visibility = View.GONE
        }
        // The request runs after the adapters exist because its result is pushed straight into
        // them.
        getImageChannelWise()
    }

    // GET IMG GALLERY DETAILS API
    private fun getImageChannelWise() {
        if (isInternetAvailable()) {
            showLoading()

            // Sends the student id if one is set, else the vehicle id, as an integer, plus from
            // and to values that DateUtility derives from the calendar's time. The call runs on
            // the io scheduler and the result is handled on the main thread so views can be
            // touched.
            getRemote().getImageGalleryChannelWise(
                Utility.getJsonProperty(
                    if (studentId != null) Pair(PARAM_STUDENT_ID, studentId!!.toInt()) else Pair(PARAM_VEHICLE_ID, vehicleId!!.toInt()),
                    Pair(
                        PARAM_FROM_DATE, DateUtility.startDateTimeInLong(currentCalendar.timeInMillis)
                    ),
                    Pair(
                        PARAM_TO_DATE, DateUtility.endDateTimeInLong(currentCalendar.timeInMillis)
                    ),
                )
            ).subscribeOn(
                Schedulers.io()
            ).observeOn(AndroidSchedulers.mainThread()).subscribe(object :
                    BaseObserver<ApiResponse<Image>>(this@GalleryFragment) {

                    override fun onNext(response: ApiResponse<Image>) {
                        super.onNext(response)
                        // Loading is hidden before success is checked, so an unsuccessful or
                        // data-less response also clears it; the lists then keep their earlier
                        // contents.
                        hideLoading()

                        if (response.isSuccess() && response.data != null) {
                            // Rebuilt for each response so that names from an earlier response are
                            // not added again; every event's channels are kept, in the names' order.
                            pickupChannelList = ArrayList()
                            pickupImageList = ArrayList()
                            response.data.pickUp.forEach { imageEvent ->
                                pickupImageList.addAll(imageEvent.channelList)
                                imageEvent.channelList.forEach {
                                    pickupChannelList.add(it.channelName)
                                }
                            }
                            // Pickup channels are listed first; when drop events exist, the drop
                            // step below then fills the channel list, highlights Drop and marks
                            // drop as selected.
                            setChannelWisePickupImage()
                            // With no drop events, the drop lists and isDropAvailable are left as
                            // they were.
                            if (response.data.drop.isNotEmpty()) {
                                isDropAvailable = true
                                dropChannelList = ArrayList()
                                dropImageList = ArrayList()
                                response.data.drop.forEach { imageEvent ->
                                    dropImageList.addAll(imageEvent.channelList)
                                    imageEvent.channelList.forEach {
                                        dropChannelList.add(it.channelName)
                                    }
                                }
                                setChannelWiseDropImage()
                            }
                        }
                    }
                })
        } else {
            // Without a connection no request is made and the settings dialog opens instead.
            openSettingDialog()
        }
    }

    /**
     * Both no-data labels are hidden first so a label left from the image grid does not linger;
     * the channel label is shown again only for an empty list.
     */
    private fun populateChannelList(channelList: ArrayList<String>) {
        requireView().tvChannelNoData.visibility = View.GONE
        requireView().tvNoData.visibility = View.GONE
        channelAdapter.addData(channelList)
        if (channelList.isEmpty()) {
            requireView().tvChannelNoData.visibility = View.VISIBLE
        }
    }

    /**
     * Same pattern for one channel's images, with isPickup passed through to the adapter alongside
     * them.
     */
    private fun populateImageList(imageList: ArrayList<ImageListItem>, isPickup: Boolean) {
        requireView().tvChannelNoData.visibility = View.GONE
        requireView().tvNoData.visibility = View.GONE
        imageAdapter.addItem(imageList, isPickup)
        if (imageList.isEmpty()) {
            requireView().tvNoData.visibility = View.VISIBLE
        }
    }

    // set Channel wise pick up image
    private fun setChannelWisePickupImage() {
        // Highlights Pickup and dims Drop to show which trip's channels are listed.
        populateChannelList(pickupChannelList)
        requireView().btnPickup.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
        requireView().btnDrop.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite))
    }

    // set Channel wise drop image
    private fun setChannelWiseDropImage() {
        // Drop is marked selected so channel taps read the drop lists; the toggle appears only
        // when there are drop channels, otherwise the channel no-data label is shown.
        isDropSelected = true
        requireView().tvChannelNoData.visibility = View.GONE
        if (dropChannelList.isNotEmpty()) {
            requireView().layTripType.visibility = View.VISIBLE
            populateChannelList(dropChannelList)
        } else {
            requireView().tvChannelNoData.visibility = View.VISIBLE
        }
        requireView().btnPickup.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite))
        requireView().btnDrop.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
    }

    /**
     * Switching trip type sets the flag a later channel tap reads, refills the channel list with
     * that trip's names and gives the chosen button the primary colour.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btnPickup -> {
                isDropSelected = false
                populateChannelList(pickupChannelList)
                requireView().btnPickup.setTextColor(
                    ContextCompat.getColor(
                        mContext, R.color.colorPrimary
                    )
                )
                requireView().btnDrop.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite))
            }
            R.id.btnDrop -> {
                // set drop detail
                isDropSelected = true
                populateChannelList(dropChannelList)
                requireView().btnPickup.setTextColor(
                    ContextCompat.getColor(
                        mContext, R.color.colorWhite
                    )
                )
                requireView().btnDrop.setTextColor(
                    ContextCompat.getColor(mContext, R.color.colorPrimary)
                )
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the loading indicator so it is not left showing if the view goes away while the
        // request is still running.
        hideLoading()
    }

    /**
     * channelNum is a position in the listed names; because names and items are parallel, it
     * serves directly as an index into the item list.
     */
    override fun onChannelClick(channelNum: Int) {
        // Drop items are used only while the toggle is visible and Drop is selected; with no drop
        // channels the toggle stays hidden and pickup items are used. This check must come before
        // the toggle is hidden below.
        if (requireView().layTripType.visibility != View.GONE && isDropSelected) {
            // Example: channelNum 2 with three drop items opens dropImageList[2].imageList with
            // isPickup false; a position outside the list matches no index, so nothing is passed
            // to the grid.
            for (i in dropImageList.indices) {
                if (i == channelNum) {
                    populateImageList(dropImageList[i].imageList, false)
                }
            }
        } else {
            for (i in pickupImageList.indices) {
                if (i == channelNum) {
                    populateImageList(pickupImageList[i].imageList, true)
                }
            }
        }
        // The grid takes the channel list's place and the toggle is hidden; the back icon reverses
        // this.
        requireView().rvChannelList.visibility = View.GONE
        requireView().ivBack.visibility = View.VISIBLE
        requireView().rvGalleryEvent.visibility = View.VISIBLE
        requireView().layTripType.visibility = View.GONE
    }

}
