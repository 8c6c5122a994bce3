/*
 * Shows one student point on a map and lets the parent set a reminder distance, then save that
 * point for the child on the server. onActivityCreated copies the navigation arguments into fields
 * and fills the labels. onBaseMapReady centres the camera on studentPoint and marks it. Clicks
 * change the distance held in the tvKm text, and that text is the counter's only store. Save
 * writes the point and the distance through helper, sends the allocateStudentTripPoint request
 * and, when the result is SUCCESS, returns to the children detail screen.
 */
package welratec.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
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
import welratec.model.ChildItem
import welratec.model.PointItem
import welratec.remote.ApiResponse
import welratec.widget.BaseObserver

class EditPointMapFragment : BaseMapFragment(), View.OnClickListener {
    private var childItem: ChildItem = ChildItem()
    private var studentPoint: PointItem.StudentPoints = PointItem.StudentPoints()
    private var oldPointId: Int = 0
    private var reminderDistance: Int = 0
    private var isPickupAvailable = true
    private var isDropAvailable = true
    override fun getMapLayoutResId(): Int {
        return R.id.mapContainer
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_edit_point_map, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initializeMap()
        // With no arguments the field defaults stay in place: an empty child and point, a distance
        // of 0, and both pickup and drop allowed.
        arguments?.let {
            val args = EditPointMapFragmentArgs.fromBundle(it)
            oldPointId = args.oldPointId
            childItem = args.childItem
            studentPoint = args.studentsPoint
            reminderDistance = args.reminderDistance
            isPickupAvailable = args.isPickupAvailable
            isDropAvailable = args.isDropAvailable
        }
        requireView().findViewById<AppCompatTextView>(R.id.tvPointName).text = studentPoint.pointName
        requireView().findViewById<AppCompatTextView>(R.id.tvPointAddress).text = studentPoint.location
        // The stored distance is shown only when the point being viewed is the one already
        // assigned; otherwise tvKm keeps its layout text. pointId must hold an integer string, or
        // toInt throws NumberFormatException.
        if (oldPointId == studentPoint.pointId.toInt())
            requireView().findViewById<AppCompatTextView>(R.id.tvKm).text = reminderDistance.toString()
        // Both flags true gives the pickup-and-drop prompt and pickup alone gives the pickup
        // prompt. Every other case shows the drop prompt, including when neither flag is true.
        if (isPickupAvailable && isDropAvailable)
            requireView().findViewById<AppCompatTextView>(R.id.tvPoint).text = mContext.getString(R.string.select_point_for_pickup_drop)
        else if (isPickupAvailable)
            requireView().findViewById<AppCompatTextView>(R.id.tvPoint).text = mContext.getString(R.string.select_point_for_pickup)
        else requireView().findViewById<AppCompatTextView>(R.id.tvPoint).text = mContext.getString(R.string.select_point_for_drop)
        requireView().findViewById<AppCompatImageButton>(R.id.ivBack).setOnClickListener(this)
        requireView().findViewById<AppCompatImageButton>(R.id.btnPlus).setOnClickListener(this)
        requireView().findViewById<AppCompatImageButton>(R.id.btnMinus).setOnClickListener(this)
        requireView().findViewById<AppCompatImageButton>(R.id.ivSave).setOnClickListener(this)
    }

    override fun onBaseMapReady() {
        // The runtime permission check runs only for the OSM provider.
        if (VTSApplication.mapProvider == MapProvider.MAP_PROVIDER_OSM) {
            checkRuntimePermission()
        }
        drawOnMap(studentPoint)

    }

    private fun addStudentPoint(studentId: String, pointId: String, reminderDis: String) {
        if (isInternetAvailable()) {
            showLoading()
            // The request runs on a new thread and its result is delivered on the main thread. It
            // sends the previous point id next to the new one, with the user time zone from
            // helper.
            remote.addStudentPoint("allocateStudentTripPoint", studentId, oldPointId.toString(), pointId, reminderDis, helper.userTimeZone)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<ApiResponse<*>>(this) {
                    override fun onNext(value: ApiResponse<*>) {
                        super.onNext(value)
                        // Only an exact SUCCESS result shows the toast and pops back to
                        // childrenDetailFragment. Passing false keeps that destination on the
                        // stack. Any other result leaves this screen open.
                        if (value.result == "SUCCESS") {
                            Toast.makeText(context, R.string.successfully_saved, Toast.LENGTH_SHORT).show()
                            NavHostFragment.findNavController(this@EditPointMapFragment).popBackStack(R.id.childrenDetailFragment, false)
                        }
                    }
                })
        } else openSettingDialog()
    }

    override fun onClick(v: View) {
        // The current distance is parsed from tvKm on every click, before the branch, including
        // for back and save.
        var km = requireView().findViewById<AppCompatTextView>(R.id.tvKm).text.toString().toInt()
        when (v.id) {
            R.id.ivBack -> {
                v.findNavController().popBackStack()
            }
            R.id.btnPlus -> {
                // The range caps the value at 10: 9 becomes 10, and 10 stays 10. Each change is
                // also saved locally under the child's studentId.
                if (km in 1..9) {
                    km++
                    requireView().findViewById<AppCompatTextView>(R.id.tvKm).text = km.toString()
                    helper.setChildrenReminders(childItem.studentId, km.toString())
                }
            }
            R.id.btnMinus -> {
                // The range keeps the value at least 1: 2 becomes 1, and 1 stays 1.
                if (km in 2..10) {
                    km--
                    requireView().findViewById<AppCompatTextView>(R.id.tvKm).text = km.toString()
                    helper.setChildrenReminders(childItem.studentId, km.toString())
                }
            }
            R.id.ivSave -> {
                // The point and the distance are stored locally before the request starts, so they
                // stay stored even when there is no internet or the server does not answer
                // SUCCESS.
                helper.setChildrenPoints(childItem.studentId, studentPoint.pointId)
                helper.setChildrenReminders(childItem.studentId, requireView().findViewById<AppCompatTextView>(R.id.tvKm).text.toString())
                addStudentPoint(childItem.studentId, studentPoint.pointId, requireView().findViewById<AppCompatTextView>(R.id.tvKm).text.toString())
            }
        }
    }

    private fun drawOnMap(item: PointItem.StudentPoints?) {
        // A null point leaves the map untouched.
        if (item != null) {
            animateCameraWithZoom(LatLng(item.pointLatitude, item.pointLongitude))
            drawMarker(item)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Hides any loading indicator left showing by a pending save once the view is gone.
        hideLoading()
    }

    private fun drawMarker(item: PointItem.StudentPoints) {
        var image = ImageHelper.getMapMarker(mContext, R.drawable.ic_unwanted)
        // The icon is chosen by a case-insensitive name match: "Start" gets the start icon, "END"
        // gets the end icon, and any other name keeps the default icon.
        if (item.pointName.equals("start", true)) {
            image = ImageHelper.getMapMarker(mContext, R.drawable.ic_start)
        } else if (item.pointName.equals("end", true)) {
            image = ImageHelper.getMapMarker(mContext, R.drawable.ic_end)
        }
        addMarker(LatLng(item.pointLatitude, item.pointLongitude), image, 0F, 0F, title = item.pointName)
    }
}
