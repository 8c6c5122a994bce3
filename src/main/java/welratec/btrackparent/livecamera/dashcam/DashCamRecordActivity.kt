package welratec.btrackparent.livecamera.dashcam

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_dash_cam_record.*
import welratec.adapter.DashCamVideoAdapter
import welratec.btrackparent.R
import welratec.extra.DateUtility
import welratec.extra.Utility
import welratec.model.DashCamSnapshotItem
import welratec.model.VideoData
import welratec.remote.ApiResponse
import welratec.widget.BaseActivity
import welratec.widget.rulerview.RulerValuePicker
import welratec.widget.rulerview.RulerValuePickerListener

/**
 * Lists today's dash-cam video files for the device and lets the user request a live recording of
 * a chosen number of seconds from the front or back channel. A new recording can be requested at
 * most once per minute.
 */
class DashCamRecordActivity : BaseActivity(), DashCamVideoAdapter.OnVideoClickListener {

    /**
     * Read from the intent extras; captureLiveCamera takes storageServer and cameraTypeName from
     * it for every recording request.
     */
    private lateinit var videoData: VideoData
    private var studentId: Int = 0
    private lateinit var dashCamVideoAdapter: DashCamVideoAdapter
    private var vehicleId: Int = 0
    /**
     * This list drives what the screen shows. A successful response replaces the whole list;
     * otherwise it stays as it was (empty at start), and initRecyclerView then shows the no-data
     * view.
     */
    private var alPlaybackVideoList: ArrayList<DashCamSnapshotItem> = arrayListOf()
    /**
     * Holds the subscription of the one-minute restriction. It is null before the first recording
     * and disposed once the minute has passed, and the Record button checks exactly these two
     * states.
     */
    private var oneMinTimer: Disposable? = null
    /**
     * Parsed with toLong for both the file-list request and the recording request.
     */
    private var imeiNo: String = ""
    /**
     * Selects the channel for the next recording: true sends FRONT ("01"), false sends BACK
     * ("02"). Because it is an activity field, the choice carries over when the dialog is opened
     * again.
     */
    private var isFrontCamera: Boolean = true

    companion object {
        private const val LIST_TYPE = "video"
        private const val BACK = "02"
        private const val FRONT = "01"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dash_cam_record)
        bindToolBar()
        displayHomeButton()
        Utility.setStatusBarColor(this, R.color.colorLiveStreamBg)
        toolbar.setNavigationIcon(R.drawable.ic_back_blue)
        toolbar.title = getString(R.string.recording)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        // Extras are read only when present; otherwise the IDs stay 0 and imeiNo stays empty.
        if (intent.extras != null) {
            videoData = intent.getSerializableExtra("videoData") as VideoData
            studentId = intent.getStringExtra("studentId").toInt()
            vehicleId = intent.getIntExtra("vehicleId", 0)
            imeiNo = intent.getStringExtra("imeiNo")
        }
        // The list is loaded once, at creation; sending a recording request does not reload it.
        getRecordedVideo()
    }

    private fun getRecordedVideo() {
        if (isInternetAvailable()) {
            // Asks for the files of the current day, with the date formatted as "yyyy-MM-dd" from
            // the current time and the list type "video".
            remote.getCameraFileList(
                "getCameraFileList",
                studentId,
                DateUtility.getFormatDate("yyyy-MM-dd", Calendar.getInstance().timeInMillis),
                imeiNo.toLong(),
                LIST_TYPE
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ApiResponse<DashCamSnapshotItem>> {
                    override fun onComplete() {

                    }

                    override fun onSubscribe(d: Disposable) {

                    }

                    // initRecyclerView runs whether the response succeeds or not, so the choice
                    // between the list and the empty view is always refreshed after a response.
                    override fun onNext(response: ApiResponse<DashCamSnapshotItem>) {
                        hideLoading()
                        if (response.isSuccess() && response.data != null) {
                            alPlaybackVideoList = response.data?.snapShotList!!
                        }
                        initRecyclerView()
                    }

                    // On failure the previous list is kept. At startup that list is empty, so the
                    // user sees the no-data view instead of an error.
                    override fun onError(e: Throwable) {
                        hideLoading()
                        initRecyclerView()
                    }
                })
        } else
            openSettingDialog()
    }

    /**
     * Creates a new layout manager and adapter on every call, then chooses between the list and
     * the empty view by size. For example, 0 items shows no_data_view_white and hides
     * rvDashCamVideoList, while 3 items does the reverse.
     */
    private fun initRecyclerView() {
        rvDashCamVideoList.layoutManager = LinearLayoutManager(this)
        dashCamVideoAdapter =
            DashCamVideoAdapter(this, this, helper)
        rvDashCamVideoList.adapter = dashCamVideoAdapter
        dashCamVideoAdapter.addData(alPlaybackVideoList)

        no_data_view_white.visibility = View.GONE
        rvDashCamVideoList.visibility = View.VISIBLE
        if (alPlaybackVideoList.size == 0) {
            no_data_view_white.visibility = View.VISIBLE
            rvDashCamVideoList.visibility = View.GONE
        }

    }

    /**
     * Opens the landscape player in playback mode (isFromLive false) and passes the item's
     * snapShotUrl as the channel URL.
     */
    override fun onVideoClick(videoItem: DashCamSnapshotItem) {
        startActivity(
            Intent(this, DashCamLandscapeActivity::class.java)
                .putExtra("isFromLive", false)
                .putExtra("channelUrl", videoItem.snapShotUrl)
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_dash_cam_record, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Only menu_record opens a dialog, and every item, including this one, is still passed on to
     * super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.menu_record) {

            // A new dialog view is inflated each time the menu item is chosen, so the picker and
            // the camera toggle start from their layout defaults.
            val dialogView =
                LayoutInflater.from(this).inflate(R.layout.lay_dialog_dash_cam_recording, null)
            val dialog = AlertDialog.Builder(this)
                .setView(dialogView)
                .show()
            val valuePicker = dialogView.findViewById<RulerValuePicker>(R.id.secondSelector)
            // The label starts at the picker's current value. Both listeners below keep it matched
            // while dragging and after the drag settles.
            dialogView.findViewById<AppCompatTextView>(R.id.tvSeconds).text =
                valuePicker.currentValue.toString()

            // Because the dialog cannot be cancelled, it closes only through Record or Cancel.
            dialog.setCancelable(false)

            valuePicker.setValuePickerListener(object : RulerValuePickerListener {
                override fun onValueChange(value: Int) {
                    dialogView.findViewById<AppCompatTextView>(R.id.tvSeconds).text =
                        value.toString()

                }

                override fun onIntermediateValueChange(selectedValue: Int) {
                    dialogView.findViewById<AppCompatTextView>(R.id.tvSeconds).text =
                        selectedValue.toString()

                }
            })

            // The recording length sent is whatever value the picker shows at the moment of the
            // tap. If the one-minute wait is still running, the dialog stays open and only a toast
            // appears.
            dialogView.findViewById<AppCompatButton>(R.id.btnRecord).setOnClickListener {
                if (isInternetAvailable()) {

                    // a new recording is allowed only once the one-minute restriction has ended
                    if (oneMinTimer == null || oneMinTimer!!.isDisposed) {
                        dialog.dismiss()
                        captureLiveCamera(if (isFrontCamera) FRONT else BACK, valuePicker.currentValue)
                        // The restriction starts as soon as the request is sent, whatever the
                        // server later answers.
                        recordingRestrictTimer()
                    } else
                        makeToast(getString(R.string.wait_for_one_min_over))
                } else {
                    openSettingDialog()
                }
            }

            dialogView.findViewById<AppCompatButton>(R.id.btnCancel).setOnClickListener {
                dialog.dismiss()
            }

            // This button always leaves isFrontCamera true, since it flips the flag only when it
            // is false. The title animates to its start state, so the start state stands for the
            // front camera.
            dialogView.findViewById<AppCompatButton>(R.id.btnCameraSelection).setOnClickListener {
                if (!isFrontCamera)
                    isFrontCamera = !isFrontCamera
                dialogView.findViewById<MotionLayout>(R.id.layDialogTitle).transitionToStart()
            }

            // This is the mirror of the front button: it always leaves isFrontCamera false and
            // animates the title to its end state.
            dialogView.findViewById<AppCompatButton>(R.id.btnCameraSelection2)
                .setOnClickListener {
                    if (isFrontCamera)
                        isFrontCamera = !isFrontCamera

                    dialogView.findViewById<MotionLayout>(R.id.layDialogTitle).transitionToEnd()
                }

        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The interval emits 0 at once and 1 one minute later. Tick 0 is ignored and tick 1 disposes
     * the subscription, so a recording at time T blocks the next one until about T plus one
     * minute.
     */
    private fun recordingRestrictTimer() {

        Observable.interval(0, 1, TimeUnit.MINUTES)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    // Keeping this Disposable is what lets the Record button test isDisposed.
                    // Without it, oneMinTimer would stay null and recordings would never be
                    // limited.
                    oneMinTimer = d
                }

                override fun onNext(t: Long) {
                    if (t > 0) {
                        oneMinTimer?.dispose()
                    }
                }

                override fun onError(e: Throwable) {

                }
            })
    }

    /**
     * Sends the action "live_recording" with the vehicle, the channel, the storage server, the
     * camera type, the number of seconds and the IMEI parsed to a number.
     */
    private fun captureLiveCamera(channelNum: String, recordingSeconds: Int) {
        if (isInternetAvailable()) {
            showLoading()
            remote.getLiveRecording(
                "setStreamingStatus",
                vehicleId,
                "live_recording",
                channelNum,
                videoData.storageServer,
                videoData.cameraTypeName,
                recordingSeconds,
                imeiNo.toLong()
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<JsonObject> {
                    override fun onComplete() {

                    }

                    override fun onSubscribe(d: Disposable) {

                    }

                    // If the response has a RESULT that is not "success" (case ignored), the ERROR
                    // text is shown. A missing RESULT gets no message, so "Success" and an empty
                    // object look the same to the user. Parse exceptions are only logged.
                    override fun onNext(response: JsonObject) {
                        hideLoading()
                        try {
                            if (response.has("RESULT")) {
                                if (!response.get("RESULT").asString.equals(
                                        "success",
                                        ignoreCase = true
                                    )
                                ) {
                                    makeToast(response.get("ERROR").asString)
                                }
                            }
                        } catch (e: Exception) {
                            Log.d("error", e.message)
                        }
                    }

                    // A network or server error shows a generic toast and closes the activity.
                    override fun onError(e: Throwable) {
                        hideLoading()
                        makeToast(getString(R.string.oops_something_wrong))
                        finish()
                    }
                })
        } else
            openSettingDialog()
    }
}
