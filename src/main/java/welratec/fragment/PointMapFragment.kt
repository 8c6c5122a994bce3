/*
 * Shows one chosen pickup point on a map and lets the user set a reminder distance from 1 to 10 km
 * for it, then saves that choice for a student's trip. onActivityCreated reads the student, trip
 * and point from the navigation arguments and looks up any stored distance in the ConfigureItem
 * list held by the shared ConfigurationViewModel. The save button stays hidden until
 * onBaseMapReady has drawn the point. Plus, minus and save all go through onClick; save updates
 * that shared list and then addStudentPoint sends the allocation to the server, whose success
 * handler either finishes setup or returns to the children list.
 */
package welratec.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment

import com.google.android.gms.maps.model.LatLng

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import welratec.base.BaseMapFragment
import welratec.base.MapProvider
import welratec.btrackparent.R
import welratec.extra.ImageHelper
import welratec.extra.VTSApplication
import welratec.model.ConfigureItem
import welratec.model.PointItem
import welratec.remote.ApiResponse
import welratec.widget.BaseObserver
import welratec.widget.ConfigurationViewModel

/**
 * Fragment for displaying point details on a map
 */
class PointMapFragment : BaseMapFragment(), View.OnClickListener {

    /**
     * Empty until the arguments are read; it matches ConfigureItem entries and is sent to the
     * server and to helper.setChildrenReminders.
     */
    private var studentId: String = ""
    private var studentName: String = ""
    private var tripName: String = ""
    lateinit var viewModel: ConfigurationViewModel
    /**
     * totalTrips and totalChildren are read only in the success handler of addStudentPoint, to
     * decide when a student, and then every child, is fully configured.
     */
    var totalTrips: Int = 0
    var totalChildren: Int = 0
    var configureItemList = ArrayList<ConfigureItem>()
    /**
     * Sent as the trip's previous point; a save that finds the student resets it to "0" and then
     * copies the matching trip's selectedPointId into it.
     */
    private var oldPointId: String = "0"
    private var tripId: Int = 0
    /**
     * Filled only from the navigation arguments; onBaseMapReady and every save read it, so it must
     * be set by then.
     */
    private lateinit var pointItem: PointItem.StudentPoints

    override fun getMapLayoutResId(): Int = R.id.mapContainer

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The ViewModel comes from mContext's store, so its list is shared with other screens that
        // use the same owner.
        viewModel =
            ViewModelProvider(mContext).get(ConfigurationViewModel::class.java)
        configureItemList = viewModel.configureItemList
        return inflater.inflate(R.layout.fragment_map, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Hidden here and shown again by onBaseMapReady, so save cannot be tapped before the point
        // is on the map.
        requireView().findViewById<AppCompatImageButton>(R.id.ivSave).visibility = View.INVISIBLE

        // Initialize the map after view is created
        initializeMap()

        arguments?.let {
            val safeArgs = PointMapFragmentArgs.fromBundle(it)
            studentId = safeArgs.studentId
            studentName = safeArgs.studentName
            totalTrips = safeArgs.totalTrips
            totalChildren = safeArgs.totalChildren
            tripId = safeArgs.tripId
            tripName = safeArgs.tripName
            pointItem = safeArgs.item
        }
        // Shows the stored reminderDistance of the trip entry whose tripId and selectedPointId
        // both match this point; with no match, tvKm keeps its layout text, which onClick must
        // still be able to parse as an integer.
        for (configureItem in configureItemList) {
            if (configureItem.studentId == studentId) {
                for (childTripInfo in configureItem.childTripInfoList) {
                    if (childTripInfo.tripId == tripId && childTripInfo.selectedPointId == pointItem.pointId) {
                        requireView().findViewById<AppCompatTextView>(R.id.tvKm).text =
                            childTripInfo.reminderDistance
                    }
                }
            }
        }

        requireView().findViewById<AppCompatTextView>(R.id.tvPointName).text = pointItem.pointName
        requireView().findViewById<AppCompatTextView>(R.id.tvPointAddress).text = pointItem.location

        requireView().findViewById<AppCompatImageButton>(R.id.ivBack).setOnClickListener(this)
        requireView().findViewById<AppCompatImageButton>(R.id.btnPlus).setOnClickListener(this)
        requireView().findViewById<AppCompatImageButton>(R.id.btnMinus).setOnClickListener(this)
        requireView().findViewById<AppCompatImageButton>(R.id.ivSave).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        // Parsed on every click, back and save included, so non-numeric text in tvKm throws
        // NumberFormatException before any branch runs.
        var km = requireView().findViewById<AppCompatTextView>(R.id.tvKm).text.toString().toInt()
        when (view.id) {
            R.id.ivBack -> {
                view.findNavController().popBackStack()
            }

            R.id.btnPlus -> {
                // Only 1 to 9 may step up, capping the value at 10: 9 becomes 10, while 10 is
                // ignored. Each step is stored through helper.setChildrenReminders before any
                // save.
                if (km in 1..9) {
                    km++
                    requireView().findViewById<AppCompatTextView>(R.id.tvKm).text = km.toString()
                    helper.setChildrenReminders(studentId, km.toString())
                }
            }

            R.id.btnMinus -> {
                // Only 2 to 10 may step down, so the floor is 1: 2 becomes 1, while 1 is ignored.
                if (km in 2..10) {
                    km--
                    requireView().findViewById<AppCompatTextView>(R.id.tvKm).text = km.toString()
                    helper.setChildrenReminders(studentId, km.toString())
                }
            }

            R.id.ivSave -> {
                val configureItem = ConfigureItem()
                var childTripInfo = ConfigureItem.ChildTripInfo()
                val childTripInfoList = ArrayList<ConfigureItem.ChildTripInfo>()
                // Three cases: an empty list, a list without this student, or a student already
                // present, whose matching trip is edited in place or gets a new trip appended.
                if (configureItemList.size != 0) {
                    var found = false
                    lateinit var updatedConfigureItem: ConfigureItem
                    for (item in configureItemList) {
                        if (item.studentId == studentId) {
                            updatedConfigureItem = item
                            found = true
                            break
                        }
                    }
                    if (found) {
                        var update = false
                        oldPointId = "0"
                        // When this tripId exists, childTripInfo becomes that same object, so the
                        // assignments below change the entry already in the shared list.
                        for (item in updatedConfigureItem.childTripInfoList) {
                            if (item.tripId == (tripId)) {
                                oldPointId = item.selectedPointId
                                childTripInfo = item
                                update = true
                                break
                            }
                        }
                        updatedConfigureItem.studentId = (studentId)
                        updatedConfigureItem.studentName = (studentName)
                        childTripInfo.tripId = (tripId)
                        childTripInfo.tripName = (tripName)
                        childTripInfo.selectedPointId = pointItem.pointId
                        childTripInfo.selectedPointLocation = (pointItem.location)
                        childTripInfo.reminderDistance =
                            requireView().findViewById<AppCompatTextView>(R.id.tvKm).text.toString()
                        childTripInfoList.add(childTripInfo)
                        // Appends only when no entry had this tripId, so each trip appears at most
                        // once per student.
                        if (!update) {
                            updatedConfigureItem.childTripInfoList.add(childTripInfo)
                        }
                    } else {
                        // The student is not in the list yet, so a new ConfigureItem with this
                        // single trip is added.
                        configureItem.studentId = (studentId)
                        configureItem.studentName = (studentName)
                        childTripInfo.tripId = (tripId)
                        childTripInfo.tripName = (tripName)
                        childTripInfo.selectedPointId = pointItem.pointId
                        childTripInfo.selectedPointLocation = (pointItem.location)
                        childTripInfo.reminderDistance =
                            requireView().findViewById<AppCompatTextView>(R.id.tvKm).text.toString()
                        childTripInfoList.add(childTripInfo)
                        configureItem.childTripInfoList = (childTripInfoList)
                        configureItemList.add(configureItem)
                    }
                } else {
                    configureItem.studentId = (studentId)
                    configureItem.studentName = (studentName)
                    childTripInfo.tripId = (tripId)
                    childTripInfo.tripName = (tripName)
                    childTripInfo.selectedPointId = pointItem.pointId
                    childTripInfo.selectedPointLocation = (pointItem.location)
                    childTripInfo.reminderDistance =
                        requireView().findViewById<AppCompatTextView>(R.id.tvKm).text.toString()
                    childTripInfoList.add(childTripInfo)
                    configureItem.childTripInfoList = (childTripInfoList)
                    configureItemList.add(configureItem)
                }

                // The shared list has already been changed at this point, so it keeps the new
                // values even if the request fails or returns an error.
                addStudentPoint(
                    studentId,
                    oldPointId,
                    childTripInfo.selectedPointId,
                    childTripInfo.reminderDistance
                )
            }


        }
    }

    override fun onBaseMapReady() {
        // With the OSM provider, the runtime permission check runs before the point is drawn.
        if (VTSApplication.mapProvider == MapProvider.MAP_PROVIDER_OSM) checkRuntimePermission()

        drawOnMap(pointItem)

        requireView().findViewById<AppCompatImageButton>(R.id.ivSave).visibility = View.VISIBLE
    }

    /**
     * Adds a student point to the server
     */
    private fun addStudentPoint(
        studentId: String,
        oldPointId: String,
        selectedPointId: String,
        reminderDistance: String
    ) {
        // Without a connection nothing is sent and the settings dialog opens instead; the local
        // list keeps the changes onClick made.
        if (isInternetAvailable()) {
            showLoading()
            // The request runs on a new thread and its result is delivered on the main thread, so
            // onNext can safely touch views and show toasts.
            remote.addStudentPoint(
                "allocateStudentTripPoint",
                studentId,
                oldPointId,
                selectedPointId, reminderDistance,
                helper.userTimeZone
            )
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<ApiResponse<*>>(this) {
                    override fun onNext(response: ApiResponse<*>) {
                        hideLoading()
                        // A response that is not a success only hides the loading indicator.
                        if (response.isSuccess) {
                            Toast.makeText(
                                context,
                                getString(R.string.point_allocated),
                                Toast.LENGTH_SHORT
                            ).show()
                            configureItemList
                                .firstOrNull { it.studentId == studentId }
                                ?.let { item ->
                                    // A child counts once, on the save that completes its trips.
                                    if (item.childTripInfoList.size == totalTrips && !item.isConfigured) {
                                        item.isConfigured = true
                                        viewModel.configuredChildCounter = viewModel.configuredChildCounter + 1
                                        // Example: with totalChildren of 3, the save that
                                        // completes the third student's trips brings the counter
                                        // to 3 and opens the done screen.
                                        if (viewModel.configuredChildCounter == totalChildren) {
                                            helper.isDone = true
                                            NavHostFragment.findNavController(this@PointMapFragment).navigate(R.id.doneFragment)
                                            // Returning here skips the pop back to the children
                                            // list below.
                                            return
                                        }
                                    }
                                    // Reached when the student is not yet complete or other
                                    // children remain; pops back to childrenFragment without
                                    // removing it. If no list entry matches the student, nothing
                                    // happens and the screen stays open.
                                    requireView().findViewById<AppCompatImageButton>(R.id.ivSave).findNavController().popBackStack(R.id.childrenFragment, false)
                                }
                        }
                    }
                })
        } else {
            openSettingDialog()
        }
    }

    /**
     * Draws the point on the map
     */
    private fun drawOnMap(item: PointItem.StudentPoints?) {
        // Center the map on the point
        item?.let {
            animateCameraWithZoom(
                LatLng(it.pointLatitude, it.pointLongitude)
            )
        }
        item?.let {
            drawMarker(item)
        }
    }

    /**
     * Draws a marker for the point
     */
    private fun drawMarker(pointItem: PointItem.StudentPoints) {
        // Uses the default icon unless the point is named "start" or "end", compared
        // case-insensitively, which get their own icons.
        var bitmap =
            ImageHelper.getMapMarker(mContext, R.drawable.ic_unwanted)
        if (pointItem.pointName.equals("start", ignoreCase = true)) {
            bitmap =
                ImageHelper.getMapMarker(mContext, R.drawable.ic_start)

        } else if (pointItem.pointName.equals("end", ignoreCase = true)) {
            bitmap =
                ImageHelper.getMapMarker(mContext, R.drawable.ic_end)
        }
        addMarker(
            LatLng(pointItem.pointLatitude, pointItem.pointLongitude),
            bitmap,
            0f,
            0f,
            title = pointItem.pointName
        )
    }
}
