/*
 * Shows one day's attendance detail for either a student or a vehicle, as chosen by the navigation
 * arguments, with a header and three tabs. Each tab replaces the child container with a live
 * tracking, timeline or gallery fragment for that date and id, or opens the settings dialog when
 * offline. The live tracking child reports trip status back through onChangeStatus, and its timer
 * is cancelled when this view is destroyed.
 */
package welratec.report

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.NavHostFragment

import com.mikhaellopez.circularimageview.CircularImageView

import java.util.Calendar

import welratec.btrackparent.R
import welratec.extra.DateUtility
import welratec.extra.ImageHelper
import welratec.fragment.GalleryFragment
import welratec.fragment.LiveTrackingFragment
import welratec.fragment.TimelineFragment
import welratec.model.StudentSummaryItem
import welratec.model.VehicleSummaryItem
import welratec.widget.BaseFragment

class AttendanceSummaryDetailFragment : BaseFragment(), RadioGroup.OnCheckedChangeListener, View.OnClickListener,LiveTrackingFragment.ChangeLiveStatusListener {
    private var mStatus = false
    private var currentCalendar: Calendar? = Calendar.getInstance()
    private var studentSummaryItem: StudentSummaryItem = StudentSummaryItem()
    /**
     * This is assigned only when the arguments carry a vehicle item, so every read on the vehicle
     * path needs those arguments.
     */
    private lateinit var vehicleSummaryItem: VehicleSummaryItem

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_summary_detail, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (arguments != null) {
            // The arguments give the selected day in epoch milliseconds, the student-or-vehicle
            // flag, and the two optional items. A missing item keeps its default, or leaves the
            // lateinit unset.
            val (selectedDate, status, item, vehicleItem) = AttendanceSummaryDetailFragmentArgs.fromBundle(arguments!!)
            currentCalendar = Calendar.getInstance()
            currentCalendar!!.timeInMillis = selectedDate
            mStatus = status
            item?.let {
                studentSummaryItem = it
            }
            vehicleItem?.let {
                vehicleSummaryItem = it
            }
        }
        requireView().findViewById<AppCompatImageButton>(R.id.ivBack).setOnClickListener(this)
        setTitleHeader()
        requireView().findViewById<RadioGroup>(R.id.rgTitle).setOnCheckedChangeListener(this)
        // This is set after the listener is attached, so checking the first tab reaches
        // onCheckedChanged and loads the map view.
        requireView().findViewById<AppCompatRadioButton>(R.id.rbViewOnMap).isChecked = true
    }

    private fun setTitleHeader() {
        requireView().findViewById<AppCompatTextView>(R.id.tvDate).text = "${DateUtility.getDate(currentCalendar!!)} ${DateUtility.getMonthName(currentCalendar!!)}"
        // mStatus true means student mode: the name and child photo head the screen. Otherwise the
        // vehicle number and a bus icon do.
        if (mStatus) {
            requireView().findViewById<AppCompatTextView>(R.id.tvTitle).text = studentSummaryItem.studentName
            ImageHelper.loadChildImage(mContext, requireView().findViewById(R.id.imgProfile), studentSummaryItem.studentName, studentSummaryItem.image)
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tvTitle).text = vehicleSummaryItem.vehicleNo
            requireView().findViewById<CircularImageView>(R.id.imgProfile).setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_bus_report))
        }
    }

    override fun onCheckedChanged(radioGroup: RadioGroup, checkedId: Int) {
        // tabIndex is the checked button's position among rgTitle's children. For example,
        // checking the third button gives 2 and loads the gallery. Any other value, such as -1
        // when nothing is checked, leaves the container unchanged.
        val tabIndex = requireView().findViewById<RadioGroup>(R.id.rgTitle).indexOfChild(requireView().findViewById<RadioGroup>(R.id.rgTitle).findViewById(requireView().findViewById<RadioGroup>(R.id.rgTitle).checkedRadioButtonId))
        val fragmentTransaction = childFragmentManager.beginTransaction()
        // In every tab, mStatus decides whether the student id or the vehicle id is sent as the
        // string key. Offline, the transaction is never committed.
        if (tabIndex == 0) {
            if (isInternetAvailable()) {
                if (mStatus) {
                    // The tag from_attendance lets onDestroyView find this child later. Passing
                    // this registers the fragment for trip status callbacks.
                    fragmentTransaction.replace(R.id.fragmentMain, LiveTrackingFragment.getInstance(currentCalendar!!.timeInMillis, mStatus, studentSummaryItem.studentId.toString(),this), mContext.getString(R.string.from_attendance)).commit()
                } else {
                    fragmentTransaction.replace(R.id.fragmentMain, LiveTrackingFragment.getInstance(currentCalendar!!.timeInMillis, mStatus, vehicleSummaryItem.vehicleId.toString(),this), mContext.getString(R.string.from_attendance)).commit()
                }
            } else {
                openSettingDialog()
            }
        } else if (tabIndex == 1) {
            if (isInternetAvailable()) {
                if (mStatus) {
                    fragmentTransaction.replace(R.id.fragmentMain, TimelineFragment.getInstance(currentCalendar!!.timeInMillis, mStatus, studentSummaryItem.studentId.toString())).commit()
                } else {
                    fragmentTransaction.replace(R.id.fragmentMain, TimelineFragment.getInstance(currentCalendar!!.timeInMillis, mStatus, vehicleSummaryItem.vehicleId.toString())).commit()
                }
            } else {
                openSettingDialog()
            }
        } else if (tabIndex == 2) {
            if (isInternetAvailable()) {
                if (mStatus) {
                    fragmentTransaction.replace(R.id.fragmentMain, GalleryFragment.getInstance(currentCalendar!!.timeInMillis, mStatus, studentSummaryItem.studentId.toString())).commit()
                } else {
                    fragmentTransaction.replace(R.id.fragmentMain, GalleryFragment.getInstance(currentCalendar!!.timeInMillis, mStatus, vehicleSummaryItem.vehicleId.toString())).commit()
                }
            } else {
                openSettingDialog()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        childFragmentManager.let {
            // The lookup uses the tag given in tab 0. A null result means the map tab never ran,
            // so there is no timer to stop.
            val fragment = it.findFragmentByTag(mContext.getString(R.string.from_attendance)) as LiveTrackingFragment?
            if (fragment != null) {
                LiveTrackingFragment.cancelTimer()
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            com.welratec.btrackparent.R.id.ivBack -> NavHostFragment.findNavController(this).popBackStack()
        }
    }

    /**
     * This is called by the live tracking child. An assigned trip hides the no-trip panel.
     * Otherwise the panel shows busStatus as its message.
     */
    override fun onChangeStatus(studentStatus: String, busStatus: String, isTripAssigned: Boolean) {
        if(isTripAssigned)requireView().findViewById<ConstraintLayout>(R.id.panelNoTrip).visibility = View.GONE else {
            requireView().findViewById<ConstraintLayout>(R.id.panelNoTrip).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.tvNoData).text = busStatus
        }
    }

}
