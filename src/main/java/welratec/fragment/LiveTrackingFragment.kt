/*
 * Shows one school vehicle on a map in one of two modes, picked by comparing the fragment tag with
 * the from_attendance string. In history mode, getHistoryData loads the day's TrackingItem,
 * setPickupData or setDropData copies one trip into alPaths and alStoppages, and drawOnMap draws
 * the route, the stoppages and the start and end markers. In live mode, getBusDetail caches the
 * trip's fixed points and then starts a ten-second Rx timer; each tick polls the bus position and
 * the student status, and drawOnMap redraws a rotated bus marker. Both modes share selectedTrip,
 * the path lists, currentLocation and the companion-held timer disposable, and instances must come
 * from getInstance so the ids, day and parent fragment are set.
 */
package welratec.fragment

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Geocoder
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlin.math.cos
import kotlin.math.sin

import kotlinx.android.synthetic.main.fragment_live_tracking.*

import welratec.base.BaseMapFragment
import welratec.base.MapProvider
import welratec.btrackparent.R
import welratec.btrackparent.livecamera.dashcam.DashCamRecordActivity
import welratec.btrackparent.livecamera.dashcam.DashCamSnapshotActivity
import welratec.btrackparent.livecamera.dashcam.DashCamVideoActivity
import welratec.btrackparent.livecamera.mdvr.LiveVideoPortraitActivity
import welratec.btrackparent.livecamera.mdvr.LiveVideoSnapshotActivity
import welratec.extra.Constants
import welratec.extra.DateUtility
import welratec.extra.ImageHelper
import welratec.extra.VTSApplication
import welratec.model.DashboardItem
import welratec.model.LiveTrackingBusDetail
import welratec.model.LiveTrackingBusStatus
import welratec.model.TrackingItem
import welratec.model.VideoData
import welratec.remote.ApiResponse
import welratec.widget.BaseObserver

class LiveTrackingFragment : BaseMapFragment(), View.OnClickListener {
    /**
     * Only one of studentId and vehicleId is set by getInstance; the other stays null and both are
     * passed to the history request.
     */
    private var studentId: String? = null
    private var vehicleId: String? = null
    /**
     * Start and end coordinates of the trip chosen in history mode, filled by setPickupData or
     * setDropData and drawn by animateMap.
     */
    private var source = LatLng(0.0, 0.0)
    private var destination = LatLng(0.0, 0.0)
    /**
     * Attached to the start and end markers as their info-window data; the same objects are reused
     * when the user switches trips.
     */
    private var sourceItem = TrackingItem.Source()
    private var destinationItem = TrackingItem.Destination()
    /**
     * Ordered route points and stop markers of the selected history trip; the setters append, so
     * callers clear these lists before a refill.
     */
    private var alPaths = ArrayList<TrackingItem.Path>()
    private var alStoppages = ArrayList<TrackingItem.Stoppages>()
    private var marker: Any? = null
    /**
     * Heading in degrees used to rotate the bus icon; it keeps its last value when a new heading
     * cannot be derived.
     */
    private var prevAngle = 0.0
    private var previousLatLng: LatLng? = null
    /**
     * Day whose start and end times bound the history request; replaced by getInstance.
     */
    private var currentCalendar: Calendar = Calendar.getInstance()
    /**
     * Parent fragment, cast to ChangeLiveStatusListener each time a live status arrives.
     */
    private lateinit var fragment: Fragment
    private var trackingItem = TrackingItem()

    /**
     * The only trip type for which live polling runs and for which the current bus marker can be
     * drawn in animateMap.
     */
    private val tripType = "Drop"

    private var selectedTrip = tripType
    /**
     * While an info window is open, drawOnMap skips clearing the map; a map tap resets this flag.
     */
    private var isTooltipOpen = false
    private lateinit var changeLiveStatusListener: ChangeLiveStatusListener
    private var selectedMarker: Any? = null
    /**
     * Camera target from geocoding the time zone; it stays at 0,0 when no result has coordinates.
     */
    private var regionLatLng = LatLng(0.0, 0.0)

    /**
     * Set only when getBusDetail succeeds; getBusLiveStatus, drawStartEndFlag and the camera
     * dialog read it, so they need that response first.
     */
    private lateinit var liveTrackingBusDetail: LiveTrackingBusDetail
    /**
     * Positions as "latitude,longitude" strings, sent back to the server on every live position
     * request.
     */
    private var strCurrentLatLng = ""
    private var strStudentLatLng = ""
    private var strEndLatLng = ""
    private var studentLatLng = LatLng(0.0, 0.0)
    private var startLatLng = LatLng(0.0, 0.0)
    private var endLatLng = LatLng(0.0, 0.0)
    private var currentLatLng = LatLng(0.0, 0.0)
    private var alHistoryLatLng = ArrayList<LatLng>()
    /**
     * Once the server reports the student point as visited this stays true, because
     * getBusLiveStatus only ever sets it to true.
     */
    private var isStudentPointVisited = false
    /**
     * Latest live position; the live branch of drawOnMap dereferences it with !!, so it must be
     * set before that branch runs.
     */
    private var currentLocation: LiveTrackingBusStatus.CurrentLocation? = null
    private var isShowEndPoint = false
    /**
     * Latest live status; the live video button reads its videoData.
     */
    private var liveTrackingBusStatus = LiveTrackingBusStatus()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_live_tracking, container, false)
    }

    override fun getMapLayoutResId(): Int {
        return R.id.map_container
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        isInfoWindow = true
        initializeMap()
        // Pickup, drop and reset share onClick, which switches on the view id.
        btnPickup.setOnClickListener(this)
        btnDrop.setOnClickListener(this)
        btnLiveVideo.setOnClickListener {
            // MDVR and dashcam both open the same feature dialog; any other camera type makes the
            // button do nothing.
            val cameraTypeName = liveTrackingBusStatus.videoData.cameraTypeName
            if (cameraTypeName == Constants.CameraType.MDVR.cameraType) {
                showCameraFeatureDialog(liveTrackingBusStatus.videoData)
            } else if (cameraTypeName == Constants.CameraType.DASHCAM.cameraType) {
                showCameraFeatureDialog(liveTrackingBusStatus.videoData)
            }
        }
        fabReset.setOnClickListener(this)
    }

    private fun showCameraFeatureDialog(videoData: VideoData) {
        // Splits the comma-separated feature ids; dropLastWhile removes trailing empty pieces, so
        // "4109,4110," gives two ids. A piece that is not a whole number makes toInt throw
        // NumberFormatException.
        val cameraFeatureIds = videoData.cameraFeatureIds.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val featureIdList = ArrayList<Int>()
        for (cameraFeatureId in cameraFeatureIds) {
            featureIdList.add(cameraFeatureId.toInt())
        }
        val dialogCameraFeature = AppCompatDialog(mContext, R.style.MyDialogStyle)
        val inflater = layoutInflater
        val dialogFeatureView = inflater.inflate(R.layout.dialog_live_camera_feature, null)
        dialogCameraFeature.setContentView(dialogFeatureView)
        // The dialog window is given a transparent background.
        dialogCameraFeature.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val tvLiveVideo = dialogFeatureView.findViewById<TextView>(R.id.tvLiveVideo)
        val tvRecording = dialogFeatureView.findViewById<TextView>(R.id.tvRecording)
        val tvSnapshot = dialogFeatureView.findViewById<TextView>(R.id.tvSnapshot)
        // Each option is shown when any matching feature id is present; for example, a list
        // holding only 4110 shows snapshot alone.
        tvLiveVideo.visibility =
            if (featureIdList.contains(MDVR_LIVE) || featureIdList.contains(DASH_CAM_LIVE)) View.VISIBLE else View.GONE
        tvRecording.visibility =
            if (featureIdList.contains(DASH_CAM_RECORDING)) View.VISIBLE else View.GONE
        tvSnapshot.visibility =
            if (featureIdList.contains(MDVR_SNAPSHOT) || featureIdList.contains(DASH_CAM_SNAPSHOT)) View.VISIBLE else View.GONE

        // The activity chosen depends on the camera type; both activities get the same four
        // extras. Without a connection the settings dialog opens instead, and the feature dialog
        // closes either way.
        tvLiveVideo.setOnClickListener {
            if (isInternetAvailable()) {
                if (videoData.cameraTypeName == Constants.CameraType.MDVR.cameraType) {
                    startActivity(
                        Intent(mContext, LiveVideoPortraitActivity::class.java)
                            .putExtra("videoData", videoData)
                            .putExtra("studentId", studentId)
                            .putExtra("vehicleId", liveTrackingBusDetail.vehicleId)
                            .putExtra("imeiNo", liveTrackingBusDetail.imeiNo)
                    )
                } else if (videoData.cameraTypeName == Constants.CameraType.DASHCAM.cameraType) {
                    startActivity(
                        Intent(mContext, DashCamVideoActivity::class.java)
                            .putExtra("videoData", videoData)
                            .putExtra("studentId", studentId)
                            .putExtra("vehicleId", liveTrackingBusDetail.vehicleId)
                            .putExtra("imeiNo", liveTrackingBusDetail.imeiNo)
                    )
                }
            } else {
                openSettingDialog()
            }
            dialogCameraFeature.dismiss()
        }

        // Recording is only started for dashcams; for an MDVR camera this tap just closes the
        // dialog.
        tvRecording.setOnClickListener {
            if (isInternetAvailable()) {
                if (videoData.cameraTypeName == Constants.CameraType.DASHCAM.cameraType) {
                    startActivity(
                        Intent(mContext, DashCamRecordActivity::class.java)
                            .putExtra("videoData", videoData)
                            .putExtra("studentId", studentId)
                            .putExtra("vehicleId", liveTrackingBusDetail.vehicleId)
                            .putExtra("imeiNo", liveTrackingBusDetail.imeiNo)
                    )
                }
            } else {
                openSettingDialog()
            }
            dialogCameraFeature.dismiss()
        }

        // Snapshot opens each camera type's snapshot screen.
        tvSnapshot.setOnClickListener {
            if (isInternetAvailable()) {
                if (videoData.cameraTypeName == Constants.CameraType.MDVR.cameraType) {
                    startActivity(
                        Intent(mContext, LiveVideoSnapshotActivity::class.java)
                            .putExtra("videoData", videoData)
                            .putExtra("studentId", studentId)
                            .putExtra("vehicleId", liveTrackingBusDetail.vehicleId)
                            .putExtra("imeiNo", liveTrackingBusDetail.imeiNo)
                    )
                } else if (videoData.cameraTypeName == Constants.CameraType.DASHCAM.cameraType) {
                    startActivity(
                        Intent(mContext, DashCamSnapshotActivity::class.java)
                            .putExtra("videoData", videoData)
                            .putExtra("studentId", studentId)
                            .putExtra("vehicleId", liveTrackingBusDetail.vehicleId)
                            .putExtra("imeiNo", liveTrackingBusDetail.imeiNo)
                    )
                }
            } else {
                openSettingDialog()
            }
            dialogCameraFeature.dismiss()
        }
        dialogCameraFeature.show()
    }

    override fun onClick(v: View?) {
        // Every button clears the map and resets isZoom, so the drawOnMap call at the end fits the
        // camera again.
        clearLiveTrackingMap()
        isZoom = false
        when (v?.id) {
            R.id.btnPickup -> {
                // Switching trips clears both lists before the setter appends, so points from the
                // two trips are never mixed.
                if (trackingItem.pickup != null) {
                    alPaths.clear()
                    alStoppages.clear()
                    selectedTrip = "Pickup"
                    btnPickup.setTextColor(
                        ContextCompat.getColor(
                            mContext, R.color.colorPrimary
                        )
                    )
                    btnDrop.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite))
                    setPickupData()
                } else {
                    // A missing pickup trip shows a toast; a missing drop trip has no else branch,
                    // so nothing is shown.
                    makeToast(mContext.getString(R.string.no_trip_found))
                }
            }
            R.id.btnDrop -> {
                if (trackingItem.drop != null) {
                    alPaths.clear()
                    alStoppages.clear()
                    selectedTrip = "Drop"
                    btnPickup.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite))
                    btnDrop.setTextColor(
                        ContextCompat.getColor(
                            mContext, R.color.colorPrimary
                        )
                    )
                    setDropData()
                }
            }
            R.id.fabReset -> {
                // Reset fits the camera to the history points only when a route exists, then
                // closes any open info window.
                if (alPaths.size > 0) {
                    boundCamera(170, alHistoryLatLng, true)
                }
                selectedMarker?.let { hideInfoWindow(it) }
                isZoom = false
            }
        }
        drawOnMap()
    }

    override fun onBaseMapReady() {
        // The OSM provider asks for runtime permission here, before any data is requested.
        if (VTSApplication.mapProvider == MapProvider.MAP_PROVIDER_OSM) {
            checkRuntimePermission()
        }
        // The tag decides the mode: the attendance tag loads one day's history with the bus panel
        // hidden, and any other tag loads live tracking.
        if (tag.equals(mContext.getString(R.string.from_attendance), ignoreCase = true)) {
            layBusDetail.visibility = View.INVISIBLE
            if (isInternetAvailable()) {
                getHistoryData()
            } else {
                hideLoading()
                openSettingDialog()
            }
        } else {
            layBusDetail.visibility = View.VISIBLE
            getBusDetail()
        }
        // Every marker tap hides all info windows; only history mode then reopens the tapped one,
        // marks the tooltip open and centres the camera on it.
        onMarkerClick = { _, marker, latLng ->
            selectedMarker = marker
            hideAllInfoWindow()
            if (tag!!.equals(mContext.getString(R.string.from_attendance), ignoreCase = true)) {
                showInfoWindow(marker)
                isTooltipOpen = true
                animateCameraWithObject(latLng)
            }
        }

        onMapClick = {
            isTooltipOpen = false
        }

        // get user region
        val geocoder = Geocoder(mContext, Locale.getDefault())
        try {

            val timezone = TimeZone.getDefault()
            // The time zone's display name is used as a place name, with up to three results; the
            // first result that has both coordinates becomes the region.
            val addresses = geocoder.getFromLocationName(timezone.displayName, 3)
            addresses?.let {
                addresses.firstOrNull { a -> a.hasLatitude() && a.hasLongitude() }?.let { location ->
                    regionLatLng = LatLng(location.latitude, location.longitude)
                    moveCameraWithObject(regionLatLng)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // This runs whether geocoding succeeded or not, so the camera moves to the found region or
        // to 0,0.
        moveCameraWithObject(regionLatLng)
    }

    private fun getHistoryData() {
        showLoading()
        // Requests the track between DateUtility's start and end times for currentCalendar's day,
        // for whichever of studentId and vehicleId is set.
        remote.getLiveTracking(
            "getSchoolLiveTracking", studentId, vehicleId, helper.userTimeZone,
            DateUtility.startDateTime(currentCalendar.timeInMillis), DateUtility.endDateTime(
                currentCalendar.timeInMillis
            )
        ).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<ApiResponse<TrackingItem>>(this) {
                override fun onNext(value: ApiResponse<TrackingItem>) {
                    super.onNext(value)
                    hideLoading()
                    if (value.isSuccess) {
                        if (value.data != null) {
                            // Only alPaths is cleared here; alStoppages keeps any earlier entries.
                            alPaths.clear()
                            trackingItem = value.data!!
                            // An unassigned trip hides the map and reset button and shows the
                            // no-data text, but the trip data below is still loaded.
                            if (trackingItem.isAssigned) {
                                mapContainer.visibility = View.VISIBLE
                                tvNoData.visibility = View.GONE
                                fabReset.visibility = View.VISIBLE
                            } else {
                                mapContainer.visibility = View.GONE
                                tvNoData.visibility = View.VISIBLE
                                fabReset.visibility = View.GONE
                            }
                            // Drop is preferred: with a drop trip both buttons stay visible and
                            // drop is highlighted. With only a pickup trip, the switch is hidden
                            // as INVISIBLE, which keeps its space, and selectedTrip becomes
                            // "Pickup".
                            if (trackingItem.drop == null) {
                                if (trackingItem.pickup != null) {
                                    setPickupData()
                                    // selectedTrip is set after setPickupData has filled the
                                    // lists, and before drawOnMap reads it through animateMap.
                                    selectedTrip = "Pickup"
                                    layTripType.visibility = View.INVISIBLE
                                    btnPickup.setTextColor(
                                        ContextCompat.getColor(
                                            mContext, R.color.colorPrimary
                                        )
                                    )
                                    btnDrop.setTextColor(
                                        ContextCompat.getColor(
                                            mContext, R.color.colorWhite
                                        )
                                    )
                                } else {
                                    makeToast(mContext.getString(R.string.no_trip_found))
                                }
                            } else {
                                if (trackingItem.drop != null) {
                                    setDropData()
                                    layTripType.visibility = View.VISIBLE
                                    btnPickup.setTextColor(
                                        ContextCompat.getColor(
                                            mContext, R.color.colorWhite
                                        )
                                    )
                                    btnDrop.setTextColor(
                                        ContextCompat.getColor(
                                            mContext, R.color.colorPrimary
                                        )
                                    )
                                }
                            }
                            drawOnMap()
                        } else {
                            // A successful response with no data means tracking is not ready yet,
                            // so only a toast is shown.
                            makeToast(mContext.getString(R.string.collecting_data))
                        }
                    }
                }
            })
    }

    private fun getBusDetail() {
        // The loading indicator stays visible after success here; the first timer tick handles it.
        showLoading()
        if (isInternetAvailable()) {
            remote.getLiveTrackingBusDetail(
                "getSchoolLiveTrackingInitData", studentId, helper.userTimeZone
            ).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<ApiResponse<LiveTrackingBusDetail>>(this) {
                    override fun onNext(value: ApiResponse<LiveTrackingBusDetail>) {
                        super.onNext(value)
                        if (value.isSuccess) {
                            // A successful response with null data makes !! throw here.
                            liveTrackingBusDetail = value.data!!
                            isShowEndPoint = liveTrackingBusDetail.isShowEndPoint
                            liveTrackingBusDetail.studentPoint.apply {
                                studentLatLng = latLng
                                strStudentLatLng = "$latitude,$longitude"
                            }
                            // Without a start point, startLatLng keeps its previous value.
                            if (liveTrackingBusDetail.startPoint != null) {
                                liveTrackingBusDetail.startPoint.apply {
                                    startLatLng = latLng
                                }
                            }
                            liveTrackingBusDetail.endPoint.apply {
                                endLatLng = latLng
                                strEndLatLng = "$latitude,$longitude"
                            }
                            liveTrackingBusDetail.currentLocation.apply {
                                strCurrentLatLng = "$latitude,$longitude"
                            }
                            isStudentPointVisited = liveTrackingBusDetail.isStudentPointVisited
                            // Polling starts only after the fixed points are cached, because every
                            // tick reads liveTrackingBusDetail; a failed request means no timer.
                            startRxTimer()
                        }
                    }
                })
        } else {
            hideLoading()
            openSettingDialog()
        }
    }

    private fun getLiveTrackingStudentBusStatus() {
        // Runs only when the helper says live tracking is open; the first item's student and bus
        // statuses go to the parent fragment, with isTripAssigned always true.
        if (helper.isFromLiveTracking) {
            if (isInternetAvailable()) {
                remote.getLiveTrackingStudentBusStatus(
                    "getBusAndStudentStatus", studentId, helper.userTimeZone
                ).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : BaseObserver<ApiResponse<ArrayList<DashboardItem>>>(this) {
                        override fun onNext(value: ApiResponse<ArrayList<DashboardItem>>) {
                            if (value.isSuccess && value.data != null && value.data!!.size > 0) {
                                // The parent passed to getInstance must implement
                                // ChangeLiveStatusListener, or this cast throws
                                // ClassCastException.
                                changeLiveStatusListener = fragment as ChangeLiveStatusListener
                                changeLiveStatusListener.onChangeStatus(
                                    value.data!![0].studentStatus, value.data!![0].busStatus, true
                                )
                            }
                        }
                    })
            } else {
                openSettingDialog()
            }
        }
    }

    /**
     * Keeps the timer from opening the settings dialog on every ten-second tick while offline; it
     * is reset once the connection returns.
     */
    private var isDialogOpen = false

    private fun getBusLiveStatus() {
        if (isInternetAvailable()) {
            Log.d(TAG, "getBusLiveStatus")
            // Sends the last known bus position, student point, visited flag and end point with
            // the trip identifiers, and gets back the new bus position and trip state.
            remote.getBusLiveStatus(
                "getSchoolLiveTrackingPosition",
                liveTrackingBusDetail.tripType,
                liveTrackingBusDetail.actualTripId,
                liveTrackingBusDetail.imeiNo,
                strCurrentLatLng,
                strStudentLatLng,
                liveTrackingBusDetail.studentPointId,
                isStudentPointVisited,
                strEndLatLng,
                helper.userTimeZone
            ).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<ApiResponse<LiveTrackingBusStatus>>(this) {
                    override fun onNext(value: ApiResponse<LiveTrackingBusStatus>) {
                        super.onNext(value)
                        if (value.isSuccess && value.data != null) {
                            liveTrackingBusStatus = value.data!!
                            // A finished trip stops the shared timer before leaving the screen, so
                            // no further polls run.
                            if (liveTrackingBusStatus.isTripOver) {
                                cancelTimer()
                                mContext.onBackPressed()
                            } else {
                                tvBusAddress.text = liveTrackingBusStatus.currentLocation.busAddress
                                tvBusName.text = liveTrackingBusDetail.vehicleNo
                                tvDriverName.text = liveTrackingBusDetail.driverName
                                currentLocation = liveTrackingBusStatus.currentLocation
                                // Both the LatLng and the string form are updated, so the next
                                // request sends this position as the previous one.
                                currentLocation!!.latLng.also { currentLatLng = it }
                                strCurrentLatLng =
                                    "${liveTrackingBusStatus.currentLocation.latitude},${liveTrackingBusStatus.currentLocation.longitude}"
                                if (liveTrackingBusStatus.isStudentPointVisited) {
                                    isStudentPointVisited = true
                                }
                                // The live video button is shown only while the status reports
                                // video.
                                btnLiveVideo.visibility =
                                    if (liveTrackingBusStatus.isVideo) View.VISIBLE else View.GONE
                                drawOnMap()
                            }
                        }
                    }
                })
        } else {
            openSettingDialog()
        }
    }

    private fun drawOnMap() {
        // An open info window keeps the map from being cleared, so the tooltip stays up across
        // redraws.
        if (!isTooltipOpen) {
            clearLiveTrackingMap()
        }
        if (tag!!.equals(mContext.getString(R.string.from_attendance), ignoreCase = true)) {
            // History branch: alHistoryLatLng is rebuilt from alPaths each time, and the reset
            // button and animateMap use it for camera bounds.
            alHistoryLatLng.clear()
            for (i in alPaths.indices) {
                val path = alPaths[i]
                alHistoryLatLng.add(path.latLng)
            }
            if (alPaths.size > 0) {
                drawPath()
                animateMap()
            }
            for (i in alStoppages.indices) {
                drawStoppage(alStoppages[i])
            }
        } else {
            // Live branch: the heading comes from the server angle when it lies between 0 and 360
            // and is not 0.
            val angle = currentLocation?.angle!!.toDouble()
            val lastLatLng = previousLatLng
            // Without a usable angle, derive the heading from the previous position
            if ((angle == 0.0 || angle > 360) && lastLatLng != null) {
                // This is a reference check, so the heading is recomputed whenever the response
                // produced a new LatLng object, even if the coordinates are equal.
                if (lastLatLng !== currentLatLng) {
                    prevAngle = SphericalUtil.computeHeading(lastLatLng, currentLatLng)
                }
            } else {
                prevAngle = angle
            }
            previousLatLng = currentLatLng

            // The anchor lies on a circle of radius 0.5 around the icon centre and moves with the
            // heading. At 0 degrees it is u 0.5, v 0; at 90 it is u 0, v 0.5; at 180 it is u 0.5,
            // v 1.
            val anchorU = (0.5 + 0.5 * sin(-prevAngle * Math.PI / 180)).toFloat()
            val anchorV = (-(0.5 * cos(-prevAngle * Math.PI / 180) - 0.5)).toFloat()

            marker = addMarkerWithInfoWindow(
                currentLatLng,
                ImageHelper.getMapMarker(
                    mContext, R.drawable.bus_running
                ),
                anchorU,
                anchorV,
                prevAngle.toFloat(),
                mContext.getString(R.string.current_location),
                true
            )

            // The camera only follows the bus once it leaves the visible area, which avoids
            // animating on every tick.
            if (!checkLatLngFromScreenBound(currentLatLng)) {
                animateCameraWithObject(currentLatLng)
            }

            drawStartEndFlag()

            // The camera is fitted to the student point, bus, start and end, with 200 padding,
            // unless the user has zoomed; onClick resets isZoom.
            val alBoundLatLng = arrayListOf<LatLng>()
            alBoundLatLng.add(studentLatLng)

            alBoundLatLng.add(currentLatLng)
            alBoundLatLng.add(startLatLng)
            alBoundLatLng.add(endLatLng)
            if (!isZoom) {
                boundCamera(200, alBoundLatLng, true)
            }
        }
    }

    private fun drawStartEndFlag() {
        // The start flag is drawn only for drop trips, compared ignoring case. The end flag is
        // drawn only when the detail response allows it. The student point is always drawn, as
        // visited or not yet reached.
        if (liveTrackingBusDetail.tripType.equals("drop", true)) {
            // An anchor of 0,1 puts the marker's bottom-left corner on the coordinate.
            addMarkerWithInfoWindow(
                startLatLng, ImageHelper.getMapMarker(
                    mContext,
                    R.drawable.ic_start
                ), 0f, 1.0f, 0f, mContext.getString(
                    R.string.start
                ), true
            )
        }
        if (liveTrackingBusDetail.isShowEndPoint) {
            addMarkerWithInfoWindow(
                endLatLng,
                ImageHelper.getMapMarker(mContext, R.drawable.ic_end),
                0f,
                1.0f,
                0f,
                mContext.getString(R.string.end),
                true
            )
        }
        addMarkerWithInfoWindow(
            studentLatLng, ImageHelper.getMapMarker(
                mContext, if (isStudentPointVisited) R.drawable.ic_visited else R.drawable.ic_your_point
            ), 0f, 1.0f, 0f, mContext.getString(
                R.string.end
            ), true
        )
    }

    private fun animateMap() {
        // History markers carry their TrackingItem objects as info-window data, which lets
        // onMarkerClick show details.
        addMarkerWithInfoWindow(
            source, ImageHelper.getMapMarker(
                mContext, R.drawable.ic_start
            ), 0f, 0f, 0f, mContext.getString(R.string.start), sourceItem
        )
        var isDestinationAdded = false
        // The end marker is drawn when there is no current trip or the selected trip is not Drop.
        // Otherwise the bus marker below is drawn instead, so at most one of the two appears.
        if (trackingItem.currentTrip == null || !tripType.equals(selectedTrip, ignoreCase = true)) {
            isDestinationAdded = true
            addMarkerWithInfoWindow(
                destination, ImageHelper.getMapMarker(
                    mContext,
                    R.drawable.ic_end
                ), 0f, 0f, 0f, mContext.getString(R.string.end), destinationItem
            )
        }

        if (currentLocation != null && !isDestinationAdded && tripType.equals(
                selectedTrip,
                ignoreCase = true
            )
        ) {
            // Same anchor formula as the live branch, using the raw server angle with no heading
            // fallback.
            val anchorU = (0.5 + 0.5 * sin(-currentLocation!!.angle.toFloat() * Math.PI / 180)).toFloat()
            val anchorV = (-(0.5 * cos(-currentLocation!!.angle.toFloat() * Math.PI / 180) - 0.5)).toFloat()
            addMarkerWithInfoWindow(
                currentLocation!!.latLng, ImageHelper.getMapMarker(
                    mContext, R.drawable.bus_running
                ), anchorU, anchorV, currentLocation!!.angle.toFloat(), mContext.getString(
                    R.string.current_location
                )
            )
        }
        if (!isZoom) {
            boundCamera(200, alHistoryLatLng, true)
        }
    }

    private fun drawPath() {
        // Each point is joined to the next; the last point is joined to itself, so n points give n
        // polylines. History segments use colorHistoryData, and the rest are blue.
        for (i in 0 until alPaths.size) {
            val path = alPaths[i]
            val nextLatLng = if (i == (alPaths.size - 1)) {
                alPaths[i].latLng
            } else {
                alPaths[i + 1].latLng
            }
            addPolyLine(
                path.latLng,
                nextLatLng,
                if (path.isHistoryPath) ContextCompat.getColor(
                    mContext,
                    R.color.colorHistoryData
                ) else Color.BLUE,
                5
            )
        }

    }

    private fun drawStoppage(stoppage: TrackingItem.Stoppages) {
        // Matches the type strings set by setPickupData and setDropData from the same string
        // resources. Anything else, including your_point, gets the student-point icon.
        when {
            stoppage.stoppageType == mContext.getString(R.string.unauthorized) -> {
                addMarkerWithInfoWindow(
                    stoppage.latLng,
                    ImageHelper.getMapMarker(mContext, R.drawable.ic_unwanted),
                    0f,
                    0f,
                    0f,
                    mContext.getString(R.string.unauthorized),
                    stoppage
                )
            }
            stoppage.stoppageType == mContext.getString(R.string.authorized) -> {
                addMarkerWithInfoWindow(
                    stoppage.latLng,
                    ImageHelper.getMapMarker(mContext, R.drawable.ic_visited),
                    0f,
                    0f,
                    0f,
                    mContext.getString(R.string.authorized),
                    stoppage
                )
            }
            stoppage.stoppageType == mContext.getString(R.string.missed) -> {
                addMarkerWithInfoWindow(
                    stoppage.latLng,
                    ImageHelper.getMapMarker(mContext, R.drawable.ic_missed),
                    0f,
                    0f,
                    0f,
                    mContext.getString(R.string.missed),
                    stoppage
                )
            }
            else -> {
                addMarkerWithInfoWindow(
                    stoppage.latLng,
                    ImageHelper.getMapMarker(mContext, R.drawable.ic_your_point),
                    0f,
                    0f,
                    0f,
                    mContext.getString(R.string.your_point),
                    stoppage
                )
            }
        }
    }

    private fun setPickupData() {
        // departureTime "--" means no time, and the stored value is left as it is. Any other value
        // must parse as a Long, or toLong throws NumberFormatException.
        trackingItem.pickup.source.apply {
            source = LatLng(latitude, longitude)
            if (!departureTime.equals("--", ignoreCase = true)) {
                sourceItem.departureTime = trackingItem.pickup.source.departureTime.toLong()
            }
            sourceItem.location = trackingItem.pickup.source.location
            sourceItem.setHistoryStoppage(trackingItem.pickup.source.isHistoryStoppage)
        }
        trackingItem.pickup.destination.apply {
            destination = LatLng(latitude, longitude)
            if (!arrivalTime.equals("--", ignoreCase = true)) {
                destinationItem.arrivalTime = trackingItem.pickup.destination.arrivalTime.toLong()
            }
            destinationItem.location = trackingItem.pickup.destination.location
            destinationItem.setHistoryStoppage(trackingItem.pickup.destination.isHistoryStoppage)
        }
        // Copies are appended in server order, which drawPath relies on to join consecutive
        // points.
        for (path in trackingItem.pickup.path) {
            val pathItem = TrackingItem.Path()
            pathItem.latLng = path.latLng
            pathItem.setHistoryPath(path.isHistoryPath)
            alPaths.add(pathItem)
        }
        for (parsedStoppage in trackingItem.pickup.stoppages) {
            val stoppage = TrackingItem.Stoppages(
                parsedStoppage.arrival,
                parsedStoppage.departure,
                parsedStoppage.duration,
                LatLng(parsedStoppage.latitude, parsedStoppage.longitude),
                parsedStoppage.isHistoryStoppage
            )
            // The type starts as authorized or unauthorized, is replaced by your_point for the
            // student's stop, and becomes missed only when that student stop was missed.
            if (parsedStoppage.isAuthorizedStop) {
                stoppage.stoppageType = mContext.getString(R.string.authorized)
            } else {
                stoppage.stoppageType = mContext.getString(R.string.unauthorized)
            }
            if (parsedStoppage.isStudentPoint) {
                stoppage.stoppageType = mContext.getString(R.string.your_point)
                if (parsedStoppage.isMissed) {
                    stoppage.stoppageType = mContext.getString(R.string.missed)
                }
            }
            alStoppages.add(stoppage)
        }
    }

    private fun setDropData() {
        // Unlike pickup, the history-stoppage flag is not copied onto sourceItem or
        // destinationItem here.
        trackingItem.drop.source.apply {
            source = LatLng(latitude, longitude)
            if (!departureTime.equals("--", ignoreCase = true)) {
                sourceItem.departureTime = trackingItem.drop.source.departureTime.toLong()
            }
            sourceItem.location = trackingItem.drop.source.location
        }
        trackingItem.drop.destination.apply {
            destination = LatLng(latitude, longitude)
            if (!arrivalTime.equals("--", ignoreCase = true)) {
                destinationItem.arrivalTime = trackingItem.drop.destination.arrivalTime.toLong()
            }
            destinationItem.location = trackingItem.drop.destination.location
        }
        for (path in trackingItem.drop.path) {
            val pathItem = TrackingItem.Path()
            pathItem.latLng = path.latLng
            pathItem.setHistoryPath(path.isHistoryPath)
            alPaths.add(pathItem)
        }
        for (parsedStoppage in trackingItem.drop.stoppages) {
            val stoppage = TrackingItem.Stoppages(
                parsedStoppage.arrival,
                parsedStoppage.departure,
                parsedStoppage.duration,
                LatLng(parsedStoppage.latitude, parsedStoppage.longitude),
                parsedStoppage.isHistoryStoppage
            )
            // Same type rules as pickup, except that missed overrides every stoppage, not only the
            // student point.
            if (parsedStoppage.isAuthorizedStop) {
                stoppage.stoppageType = mContext.getString(R.string.authorized)
            } else {
                stoppage.stoppageType = mContext.getString(R.string.unauthorized)
            }
            if (parsedStoppage.isStudentPoint) {
                stoppage.stoppageType = mContext.getString(R.string.your_point)
            }
            if (parsedStoppage.isMissed) {
                stoppage.stoppageType = mContext.getString(R.string.missed)
            }
            alStoppages.add(stoppage)
        }
    }

    private fun startRxTimer() {
        // The first tick fires immediately, then one every ten seconds; ticks are observed on the
        // main thread because they touch views.
        Observable.interval(0, 10, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<Long> {
                override fun onSubscribe(d: Disposable) {
                    // The disposable is stored in the companion object, so it is shared by every
                    // instance and holds only the most recent subscription.
                    timerDisposable = d
                }

                override fun onNext(t: Long) {
                    Log.d(TAG, "running")

                    if (isInternetAvailable()) {
                        // Both polls run only while the selected trip is Drop; on any other trip a
                        // tick just hides the loading indicator.
                        if (tripType.equals(
                                selectedTrip,
                                ignoreCase = true
                            )
                        ) getLiveTrackingStudentBusStatus()
                        if (tripType.equals(
                                selectedTrip,
                                ignoreCase = true
                            )
                        ) getBusLiveStatus() else hideLoading()
                        isDialogOpen = false
                    } else {
                        hideLoading()
                        // Offline ticks open the settings dialog once, then stay quiet until a
                        // tick finds a connection again.
                        if (!isDialogOpen) {
                            openSettingDialog()
                            isDialogOpen = true
                        }

                    }
                }

                override fun onError(e: Throwable) {}
                override fun onComplete() {}
            })
    }

    /**
     * Implemented by the parent fragment given to getInstance; it receives the student status and
     * bus status from each live status poll.
     */
    interface ChangeLiveStatusListener {
        fun onChangeStatus(
            studentStatus: String,
            busStatus: String,
            isTripAssigned: Boolean
        )
    }

    companion object {

        var timerDisposable: Disposable? = null

        /**
         * isStudent decides whether id fills studentId or vehicleId, and the other is cleared. The
         * fragment becomes the status listener, and timeInMillis picks the history day.
         */
        fun getInstance(
            timeInMillis: Long, isStudent: Boolean, id: String, fragment: Fragment
        ): LiveTrackingFragment {
            val liveTrackingFragment = LiveTrackingFragment()
            liveTrackingFragment.currentCalendar = Calendar.getInstance()
            liveTrackingFragment.currentCalendar.timeInMillis = timeInMillis
            if (isStudent) {
                liveTrackingFragment.studentId = id
                liveTrackingFragment.vehicleId = null
            } else {
                liveTrackingFragment.studentId = null
                liveTrackingFragment.vehicleId = id
            }
            liveTrackingFragment.fragment = fragment
            return liveTrackingFragment
        }
        
        private const val TAG = "LiveTrackingFragment"

        /**
         * Disposes the shared subscription; calling it with no timer started does nothing.
         */
        fun cancelTimer() {
            timerDisposable?.dispose()
        }

        private const val MDVR = 4107
        private const val DASH_CAM = 4106
        /**
         * Camera feature ids compared with the ids parsed from VideoData.cameraFeatureIds to
         * choose which dialog options appear.
         */
        private const val MDVR_LIVE = 4109
        private const val MDVR_SNAPSHOT = 4110
        private const val DASH_CAM_LIVE = 4112
        private const val DASH_CAM_RECORDING = 4111
        private const val DASH_CAM_SNAPSHOT = 4113
    }
}
