/*
 * Shows one camera snapshot for a vehicle channel. onCreate reads the vehicle, IMEI and channel
 * from the intent and asks the server for a snapshot. A successful reply gives a request ID, from
 * which the image URL is built. A ten-second timer then polls that URL through Glide. Polling
 * stops after the first image loads or when the attempt counter runs out.
 */
package welratec.btrackparent.livecamera.mdvr

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.JsonObject

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_live_image.*

import welratec.btrackparent.R
import welratec.extra.DateUtility
import welratec.extra.Utility
import welratec.model.VideoData
import welratec.widget.BaseActivity

class LiveImageActivity : BaseActivity() {
    private var imeiNo: String = ""
    private var bitmap: Bitmap? = null
    private var vehicleId: Int = 0
    private var videoData: VideoData? = null
    private var imageUrl: String = ""
    private var channelNumber: String = ""
    /**
     * Fetch attempts left. Each timer tick after the first spends one, so at most ten loads are
     * tried.
     */
    private var imageCounter = 10
    private var requestId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_image)
        bindToolBar()
        displayHomeButton()
        Utility.setStatusBarColor(this, R.color.colorLiveStreamBg)
        toolbar.setNavigationIcon(R.drawable.ic_back_blue)
        toolbar.title = ""
        toolbar.setNavigationOnClickListener { onBackPressed() }

        if (intent.extras != null) {
            vehicleId = intent.getIntExtra("vehicleId", 0)
            // These casts throw if an extra is missing, so any caller that passes extras must
            // supply imeiNo, videoData and channelNumber.
            imeiNo = intent.getStringExtra("imeiNo") as String
            videoData = intent.getSerializableExtra("videoData") as VideoData
            channelNumber = intent.getStringExtra("channelNumber") as String
            setStartVehicleCamera(channelNumber)
        }
    }

    private fun setStartVehicleCamera(channelNum: String) {
        if (isInternetAvailable()) {
            showLoading()
            // imeiNo must parse as a Long; otherwise toLong throws before the request is sent.
            getRemote().getMdvrLiveImage(
                "setStreamingStatus",
                vehicleId,
                "snapshot_list",
                channelNum,
                imeiNo.toLong()
            ).subscribeOn(Schedulers.io())
                .subscribe(object : Observer<JsonObject> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onNext(response: JsonObject) {
                        try {
                            // A response without RESULT is ignored. The loading indicator then
                            // stays up and no polling starts.
                            if (response.has("RESULT")) {
                                val msg = response.get("RESULT").asString
                                if (msg.equals("success", true)) {
                                    val jsonObject = response.get("DATA").asJsonObject
                                    requestId = jsonObject.get("REQUEST_ID").asInt
                                    // The URL uses the channelNumber field, not the channelNum
                                    // parameter. They match only because onCreate passes the
                                    // field. For request ID 42 on channel 2, the file is 42_2.jpg,
                                    // in a folder for the IMEI and today's date in dd_MM_yyyy
                                    // form.
                                    imageUrl =
                                        getHelper().getBaseUrl() + "/cameraimages/" + imeiNo + "/" + DateUtility.getFormatDate(
                                            "dd_MM_yyyy",
                                            System.currentTimeMillis()
                                        ) + "/" + requestId.toString() + "_" + channelNumber + ".jpg"
                                    startImageTimer()
                                } else {
                                    // display response error
                                    makeToast(response.get("ERROR").asString)
                                }
                            }

                        } catch (e: Exception) {
                            // A missing DATA or REQUEST_ID is only logged, which also leaves the
                            // loading indicator up.
                            Log.d("error", e.message)
                        }
                    }

                    override fun onComplete() {
                    }

                    // Without a request ID no snapshot URL exists, so a failed request shows a
                    // generic error and closes the screen.
                    override fun onError(e: Throwable) {
                        hideLoading()
                        makeToast(getString(R.string.oops_something_wrong_server))
                        finish()
                    }

                })
        } else {
            openSettingDialog()
        }
    }

    private fun startImageTimer() {
        // Ticks start at once and then repeat every ten seconds. Tick t = 0 is skipped, so the
        // first fetch comes ten seconds after the server's reply.
        Observable.interval(0, 10, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                override fun onSubscribe(d: Disposable) {
                    addToDisposable(d)
                }

                override fun onNext(t: Long) {
                    if (t > 0L) {
                        // With ten attempts, fetches run on ticks 1 to 10 (10 s to 100 s). Tick 11
                        // finds the counter at zero, so it hides loading and calls clearDisposable
                        // instead of fetching.
                        if (imageCounter != 0) {
                            imageCounter -= 1
                            Log.d("image", imageCounter.toString())
                            displayImage()
                        } else {
                            hideLoading()
                            clearDisposable()
                        }
                    }
                }

                override fun onError(e: Throwable) {
                }

                override fun onComplete() {
                }
            })
    }

    private fun displayImage() {
        // Each tick starts a new Glide load into a fresh target. The load is bound to this
        // activity's lifecycle.
        Glide.with(this).asBitmap()
            .load(imageUrl)
            .into(object :
                CustomTarget<Bitmap>() {
                override fun onLoadCleared(placeholder: Drawable?) {
                    Log.d("image", "onLoadCleared")
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    // A failed load shows the placeholder but does not stop the timer, so later
                    // ticks retry the same URL.
                    hideLoading()
                    ivMdvrSnapshot.setImageDrawable(
                        ContextCompat.getDrawable(
                            this@LiveImageActivity,
                            R.drawable.image_placeholder
                        )
                    )
                    Log.d("image", "onLoadFailed")
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    hideLoading()
                    // The first successful load calls clearDisposable, so the counter limits only
                    // failed attempts.
                    clearDisposable()
                    ivMdvrSnapshot.setImageBitmap(resource)
                    bitmap = resource
                }
            })
    }
}
