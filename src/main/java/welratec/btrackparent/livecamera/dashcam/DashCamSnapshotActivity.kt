/*
 * Shows today's dash-cam snapshots for one student in a three-column grid and lets the user ask
 * the camera for a new front or back snapshot. onCreate reads the ids and VideoData from the
 * intent, then getData fetches the list, and initRecyclerView builds the adapter only after a
 * response or an error arrives. The toolbar menu opens a channel chooser. Each choice sends a
 * capture request through captureLiveCamera and starts a one-minute timer whose Disposable,
 * oneMinTimer, blocks further requests until it is disposed. Tapping a snapshot that has a bitmap
 * opens it in a frameless full-screen dialog.
 */
package welratec.btrackparent.livecamera.dashcam

import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager

import com.google.gson.JsonObject

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Calendar
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_dash_cam_snapshot.*

import welratec.adapter.DashCamSnapshotAdapter
import welratec.btrackparent.R
import welratec.extra.DateUtility
import welratec.extra.Utility
import welratec.model.DashCamSnapshotItem
import welratec.model.VideoData
import welratec.remote.ApiResponse
import welratec.widget.BaseActivity
import welratec.widget.PopUpMenu

class DashCamSnapshotActivity : BaseActivity(), DashCamSnapshotAdapter.OnSnapshotClick {
    companion object {
        private const val LIST_TYPE = "camera"

        /**
         * Channel codes passed to getDashCamLiveImage as channelNum: the front camera is "01" and
         * the back camera is "02".
         */
        private const val BACK = "02"
        private const val FRONT = "01"
    }

    //region data variable
    private var layoutManager = GridLayoutManager(this, 3)
    /**
     * Replaced as a whole when a list response succeeds and left as it is otherwise, so a failed
     * first load keeps it empty and shows the no-data view.
     */
    private var snapshotList = arrayListOf<DashCamSnapshotItem>()
    /**
     * Holds the REQUEST_ID from the last capture response whose RESULT was "success".
     */
    private var requestId = 0
    private lateinit var dashCamSnapshotAdapter: DashCamSnapshotAdapter
    private var studentId = 0
    private var vehicleId = 0
    private var imeiNo = ""
    /**
     * A new snapshot may be requested only while this is null or already disposed.
     */
    private var oneMinTimer: Disposable? = null
    /**
     * Assigned only when the intent has extras, and captureLiveCamera reads cameraTypeName, so a
     * capture attempt without extras throws UninitializedPropertyAccessException.
     */
    private lateinit var videoData: VideoData
    //endregion

    //region initialization stage
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dash_cam_snapshot)
        bindToolBar()
        displayHomeButton()
        Utility.setStatusBarColor(this, R.color.colorLiveStreamBg)
        toolbar.setNavigationIcon(R.drawable.ic_back_blue)
        toolbar.title = getString(R.string.snapshot)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        intent?.apply {
            if (extras != null) {
                // The student id arrives as a String extra, so the !! and toInt() throw if it is
                // missing or not numeric.
                studentId = intent.getStringExtra("studentId")!!.toInt()
                vehicleId = intent.getIntExtra("vehicleId", 0)
                // Both requests call imeiNo.toLong(), so this extra must hold digits only.
                imeiNo = intent.getStringExtra("imeiNo")!!
                videoData = intent.getSerializableExtra("videoData") as VideoData

            }
        }
        // This loading state is cleared in both onNext and onError of getData.
        showLoading()
        getData()
    }

    /**
     * Runs after every list response, success or failure. It builds a new adapter each time and
     * switches between the grid and the no-data view. For example, an empty snapshotList hides the
     * grid and shows no_data_view_white.
     */
    private fun initRecyclerView() {
        rvDashCamSnapshotList.layoutManager = layoutManager
        dashCamSnapshotAdapter = DashCamSnapshotAdapter(this, this)
        rvDashCamSnapshotList.adapter = dashCamSnapshotAdapter
        dashCamSnapshotAdapter.addData(snapshotList)
        no_data_view_white.visibility = View.GONE
        rvDashCamSnapshotList.visibility = View.VISIBLE
        if (snapshotList.isEmpty()) {
            no_data_view_white.visibility = View.VISIBLE
            rvDashCamSnapshotList.visibility = View.GONE
        }
    }
    //endregion

    //region get camera snapshotList list
    private fun getData() {
        // The date is computed from the current time as "yyyy-MM-dd", so only today's files of
        // type "camera" are requested.
        if (isInternetAvailable()) {
            remote.getCameraFileList(
                "getCameraFileList",
                studentId,
                DateUtility.getFormatDate("yyyy-MM-dd", Calendar.getInstance().timeInMillis),
                imeiNo.toLong(),
                LIST_TYPE
            ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ApiResponse<DashCamSnapshotItem>> {
                    override fun onSubscribe(d: Disposable) {}
                    override fun onNext(response: ApiResponse<DashCamSnapshotItem>) {
                        hideLoading()
                        // If the response is unsuccessful, the previous list stays in place before
                        // the grid is rebuilt.
                        if (response.isSuccess) {
                            snapshotList = response.data.snapShotList
                        }
                        initRecyclerView()
                    }

                    override fun onError(e: Throwable) {
                        hideLoading()
                        initRecyclerView()
                    }

                    override fun onComplete() {}
                })
        } else {
            openSettingDialog()
        }
    }
    //endregion

    //region snapshotList mod/ ditail view
    override fun onSnapshotClick(dashCamSnapshotItem: DashCamSnapshotItem) {
        // Items whose bitmap is still null ignore the tap.
        dashCamSnapshotItem.bitmap?.apply {
            AddMemberDialogFragment(this).show(
                supportFragmentManager,
                ""
            )
        }
    }
    //endregion

    //region menu

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_dash_cam_snap_shot, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_snap_shot -> {
                if (isInternetAvailable()) {
                    PopUpMenu.showPopUpMenu(
                        this,
                        R.menu.menu_dash_cam_snap_shot_selection,
                        toolbar, Gravity.END
                    ).setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            // The first choice finds oneMinTimer null and captures. A second
                            // choice within the minute finds the timer live and only shows the
                            // wait toast.
                            if (oneMinTimer == null || oneMinTimer?.isDisposed!!) {
                                when (item.itemId) {
                                    R.id.menu_front -> {
                                        captureLiveCamera(FRONT)
                                        // The timer starts right after the request is sent,
                                        // whether or not the capture succeeds, so a failed attempt
                                        // still locks the menu for a minute.
                                        snapshotRestrictTimer()
                                    }
                                    R.id.menu_back -> {
                                        captureLiveCamera(BACK)
                                        snapshotRestrictTimer()
                                    }
                                }
                            } else {
                                makeToast(getString(R.string.wait_for_one_min_over))
                            }
                            return true
                        }
                    })
                } else {
                    openSettingDialog()
                }
            }
        }
        // The super result is returned even when the snapshot item was handled.
        return super.onOptionsItemSelected(item)
    }

    //endregion

    //region capture live camera
    private fun captureLiveCamera(channelNum: String) {
        if (isInternetAvailable()) {
            showLoading()
            remote.getDashCamLiveImage(
                "setStreamingStatus",
                vehicleId,
                "snapshot",
                channelNum,
                imeiNo.toLong(),
                videoData.cameraTypeName
            ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<JsonObject> {
                    override fun onSubscribe(d: Disposable) {}
                    override fun onNext(response: JsonObject) {
                        hideLoading()
                        try {
                            // A reply with RESULT "success" yields DATA.REQUEST_ID, and any other
                            // RESULT shows the ERROR text. A missing key or wrong type throws into
                            // the catch, which only logs it.
                            if (response.has("RESULT")) {
                                if (response.get("RESULT").asString.equals("success", ignoreCase = true)) {
                                    requestId = response.get("DATA").asJsonObject.get("REQUEST_ID").asInt
                                } else {
                                    makeToast(response.get("ERROR").asString)
                                }
                            }
                        } catch (e: Exception) {
                            Log.d("error", e.message)
                        }
                    }

                    override fun onError(e: Throwable) {
                        hideLoading()
                        makeToast(getString(R.string.oops_something_wrong))
                        // A network or parsing error on the capture request closes the whole
                        // screen, not just the request.
                        finish()
                    }

                    override fun onComplete() {}

                })

        } else {
            openSettingDialog()
        }
    }
    //endregion


    //region snap shot restrict timer
    private fun snapshotRestrictTimer() {
        // interval(0, 1, MINUTES) emits 0 at once and 1 after one minute. onNext ignores 0 and
        // disposes on 1, so the lock lasts about one minute. onSubscribe stores the Disposable
        // before the first emission, so the menu check sees it as live right away.
        Observable.interval(0, 1, TimeUnit.MINUTES)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    oneMinTimer = d
                }

                override fun onNext(t: Long) {
                    if (t > 0) {
                        if (oneMinTimer != null)
                            oneMinTimer!!.dispose()
                    }
                }

                override fun onError(e: Throwable) {
                }
            })
    }
    //endregion

    //region fullscreen snap shot dailog
    class AddMemberDialogFragment(private val bitmap: Bitmap? = null) : DialogFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // A frameless style with theme 0 lets the inflated layout fill the dialog.
            setStyle(STYLE_NO_FRAME, 0)
            // Re-created by the fragment manager (rotation, restored process) it has no snapshot
            // to show, so it closes.
            if (bitmap == null) dismiss()
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val view =
                inflater.inflate(R.layout.lay_dialog_full_screen_snapshot, container)
            // The bitmap comes from the constructor, not from arguments, which is why a re-created
            // instance dismisses itself in onCreate.
            val ivFullSnapshot = view.findViewById<AppCompatImageView>(R.id.ivFullSnapshot)
            ivFullSnapshot.setImageBitmap(bitmap)
            val btnCloseFull = view.findViewById<AppCompatImageView>(R.id.btnCloseFull)
            btnCloseFull.setOnClickListener { dismiss() }
            return view
        }
    }
    //endregion
}
