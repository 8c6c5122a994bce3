/*
 * Shows one student's detail screen. It copies the navigation arguments into fields, fills a
 * header with the name, statuses and photo, and hosts one of three child fragments chosen by the
 * rgTitle radio group. Checking the first button during setup runs onCheckedChanged, which puts
 * the live tracking, timeline or gallery fragment into fragmentMain after an internet check. The
 * live tracking fragment reports back through onChangeStatus, which updates the status fields,
 * shows or hides the no-trip panel and redraws the header. htOldData keeps repeat calls from
 * reloading a photo unless that student's lastUpdated value has changed.
 */
package welratec.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentTransaction
import androidx.navigation.fragment.NavHostFragment
import java.util.Calendar
import java.util.Hashtable
import welratec.btrackparent.R
import welratec.extra.ImageHelper
import welratec.widget.BaseFragment

class DashboardDetailFragment : BaseFragment(), RadioGroup.OnCheckedChangeListener,
    View.OnClickListener, LiveTrackingFragment.ChangeLiveStatusListener {
    /**
     * Holds the isRfidAvailable argument and is passed unchanged to every child fragment.
     */
    private var mStatus = false
    /**
     * When true, the back button is hidden, so this screen is left by other means.
     */
    var isSingle = false
    private var lastUpdated = ""
    private var studentId = ""
    private var studentName = ""
    private var studentImage = ""
    private var studentStatus = ""
    private var busStatus = ""
    /**
     * Its time in milliseconds is the timestamp handed to each child fragment; it is refreshed on
     * every onActivityCreated.
     */
    private var currentCalendar = Calendar.getInstance()
    // Per student: image load state and the last update it was loaded for
    private var htOldData = Hashtable<String, Array<String>>()

    /**
     * These are the two states stored in the first slot of an htOldData entry, and they are
     * compared ignoring case.
     */
    companion object {
        private const val TYPE_LOAD = "load"
        private const val TYPE_REMAIN = "remain"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dashboard_detail, container, false)
    }

    /**
     * Without arguments, the fields keep their defaults of empty strings and false.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (arguments != null) {
            val args = DashboardDetailFragmentArgs.fromBundle(requireArguments())
            val isRfidAvailable = args.isRfidAvailable
            val dashboardItem = args.dashboardItem
            val isSingleChild = args.isSingleChild
            mStatus = isRfidAvailable
            isSingle = isSingleChild
            studentId = dashboardItem.studentId
            studentName = dashboardItem.studentName
            studentImage = dashboardItem.image
            studentStatus = dashboardItem.studentStatus
            busStatus = dashboardItem.busStatus
            lastUpdated = dashboardItem.lastUpdated
        }
        currentCalendar = Calendar.getInstance()
        requireView().findViewById<AppCompatImageButton>(R.id.ivBack).setOnClickListener(this)
        if (isSingle) requireView().findViewById<AppCompatImageButton>(R.id.ivBack).visibility =
            View.GONE
        else requireView().findViewById<AppCompatImageButton>(R.id.ivBack).visibility = View.VISIBLE

        // A new table on each view setup means the first header draw for a student always loads
        // the photo.
        htOldData = Hashtable<String, Array<String>>()
        setTitleHeader()
        requireView().findViewById<RadioGroup>(R.id.rgTitle).setOnCheckedChangeListener(this)
        // The listener is attached on the previous line first, so this change reaches
        // onCheckedChanged and loads the map tab.
        requireView().findViewById<AppCompatRadioButton>(R.id.rbViewOnMap).isChecked = true
    }

    /**
     * Sets the date and title texts, then decides from htOldData whether the profile photo must be
     * loaded again.
     */
    private fun setTitleHeader() {
        requireView().findViewById<AppCompatTextView>(R.id.tvDate).text = busStatus
        requireView().findViewById<AppCompatTextView>(R.id.tvTitle).text =
            "$studentName - $studentStatus"

        // A student not yet in the table is seeded as TYPE_REMAIN, so the branch below loads the
        // photo once.
        if (!htOldData.containsKey(studentId)) {
            htOldData[studentId] = arrayOf(TYPE_REMAIN, lastUpdated)
        }

        if (htOldData.containsKey(studentId)) {
            // For studentImage "0" the photo is loaded on every call and the state stays
            // TYPE_REMAIN.
            if (studentImage == "0") {
                htOldData[studentId] = arrayOf(TYPE_REMAIN, lastUpdated)
                ImageHelper.loadChildImage(
                    mContext,
                    requireView().findViewById(R.id.imgProfile),
                    studentName,
                    studentImage
                )
            } else {
                val oldData: Array<String>? = htOldData[studentId]
                // TYPE_REMAIN means no photo has been loaded yet; after loading, the entry becomes
                // TYPE_LOAD with the current lastUpdated.
                if (oldData!![0].equals(TYPE_REMAIN, ignoreCase = true)) {
                    ImageHelper.loadChildImage(
                        mContext, requireView().findViewById(R.id.imgProfile),
                        studentName,
                        studentImage
                    )
                    htOldData[studentId] = arrayOf(TYPE_LOAD, lastUpdated)
                } else {
                    // Reloads only when lastUpdated changed: with the entry [load, "10:05"], a
                    // lastUpdated of "10:05" skips the load, while "10:07" loads the photo and
                    // stores "10:07".
                    if (htOldData[studentId]!![0].equals(TYPE_LOAD, ignoreCase = true) &&
                        !htOldData[studentId]!![1].equals(lastUpdated, ignoreCase = true)
                    ) {
                        ImageHelper.loadChildImage(
                            mContext, requireView().findViewById(R.id.imgProfile),
                            studentName,
                            studentImage
                        )
                        htOldData[studentId] = arrayOf(TYPE_LOAD, lastUpdated)
                    }
                }
            }
        } else {
            ImageHelper.loadChildImage(
                mContext, requireView().findViewById(R.id.imgProfile),
                studentName,
                studentImage
            )
        }
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // The tab is the checked button's position among rgTitle's children, not checkedId, so the
        // order of the buttons in the layout decides which fragment opens.
        val selectedIndex: Int =
            requireView().findViewById<RadioGroup>(R.id.rgTitle).indexOfChild(
                requireView().findViewById<RadioGroup>(R.id.rgTitle).findViewById(
                    requireView().findViewById<RadioGroup>(R.id.rgTitle).checkedRadioButtonId
                )
            )
        // The tab's fragment is this screen's child, so it goes with the screen and its pending
        // replies are dropped.
        val mFragmentTransaction: FragmentTransaction =
            childFragmentManager.beginTransaction()
        when (selectedIndex) {
            0 -> {
                if (isInternetAvailable()) {
                    // The live map replaces the previous tab, and gets this fragment as its
                    // status listener.
                    mFragmentTransaction.replace(
                        R.id.fragmentMain, LiveTrackingFragment.getInstance(
                            currentCalendar.getTimeInMillis(),
                            mStatus,
                            studentId,
                            this
                        ),
                        mContext.getString(R.string.from_dashboard)
                    ).commit()
                } else {
                    // Nothing is committed here, so the previous tab stays on screen behind the
                    // settings dialog.
                    openSettingDialog()
                }
            }
            1 -> {
                if (isInternetAvailable()) {
                    mFragmentTransaction.replace(
                        R.id.fragmentMain, TimelineFragment.getInstance(
                            currentCalendar.getTimeInMillis(),
                            mStatus,
                            studentId
                        ),
                        mContext.getString(R.string.from_dashboard)
                    ).commit()
                } else {
                    openSettingDialog()
                }
            }
            // Unlike the other two tabs, the gallery is added without the from_dashboard tag.
            2 -> {
                if (isInternetAvailable()) {
                    mFragmentTransaction.replace(
                        R.id.fragmentMain,
                        GalleryFragment.getInstance(
                            currentCalendar.getTimeInMillis(),
                            mStatus,
                            studentId
                        )
                    ).commit()
                } else {
                    openSettingDialog()
                }
            }
        }
    }

    /**
     * Both timers are cancelled whichever tab is showing, so neither keeps running after this
     * screen's view is gone.
     */
    override fun onDestroyView() {
        hideLoading()
        super.onDestroyView()
        LiveTrackingFragment.cancelTimer()
        TimelineFragment.cancelTimer()
    }

    /**
     * Only ivBack is registered with this listener; popping the back stack returns to the previous
     * destination.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.ivBack) {
            NavHostFragment.findNavController(this).popBackStack()
        }
    }

    /**
     * Called by LiveTrackingFragment. lastUpdated is not changed here, so the header redraw
     * reloads the photo only while the entry is still TYPE_REMAIN or the image is "0".
     */
    override fun onChangeStatus(studentStatus: String, busStatus: String, isTripAssigned: Boolean) {
        this.studentStatus = studentStatus
        this.busStatus = busStatus
        // The panel and header are updated only when both views exist in the current layout.
        if (requireView().findViewById<ConstraintLayout>(R.id.panelNoTrip) != null
            && requireView().findViewById<AppCompatTextView>(R.id.tvNoData) != null
        ) {
            if (isTripAssigned) requireView().findViewById<ConstraintLayout>(R.id.panelNoTrip)?.visibility =
                View.GONE
            else {
                requireView().findViewById<ConstraintLayout>(R.id.panelNoTrip)?.visibility =
                    View.VISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.tvNoData)?.text = busStatus
            }
            setTitleHeader()
        }
    }
}
