/*
 * Plays one camera channel's live stream full-screen and keeps that stream running on the server
 * side. onCreate reads the channel details from the intent, builds the player and starts a
 * ten-second poll. Each poll fetches the streaming server's status, looks for the stream named by
 * statusUrl under the "live" application, and asks the backend to start the vehicle camera when
 * that stream is missing or not marked active. The player starts on resume, stops on pause and is
 * released on destroy. On end of stream it is released, and the play button lets the user build a
 * new one.
 */
package welratec.btrackparent.livecamera.mdvr

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import cn.nodemedia.NodePlayer
import cn.nodemedia.NodePlayerDelegate
import cn.nodemedia.NodePlayerView

import com.google.gson.JsonObject

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import android.content.res.Configuration

import welratec.btrackparent.R
import welratec.extra.Constants
import welratec.extra.Utility
import welratec.model.ChannelStatusXML
import welratec.model.xmlmodels.Stream
import welratec.remote.ApiResponse
import welratec.remote.TestMyRetrofit
import welratec.remote.VtsService
import welratec.widget.BaseActivity

class LiveVideoLandscapeActivity : BaseActivity() {
    /**
     * Null before setup and after releasePlayer; every use goes through ?. so lifecycle calls then
     * do nothing.
     */
    var nodePlayer: NodePlayer? = null
    private var url = ""
    /**
     * Matched against stream names in the server status reply; a match whose active field is
     * non-null means the channel is already streaming.
     */
    private var statusUrl = ""
    private var channelNumber = ""
    private var studentId = 0
    private var vehicleId = 0
    private var imeiNumber = ""
    private var receiverUrl = ""
    private var cameraType = ""
    /**
     * Holds the polling subscription so onDestroy can stop it; without disposal the interval would
     * keep calling the server after the activity is gone.
     */
    private var timerDisposable: Disposable? = null
    private var isFromLive: Boolean = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landscape)

        hideSystemUiFullScreen()

        if (intent.extras != null) {
            findViewById<AppCompatTextView>(R.id.tvChannelTitle).text =
                intent.getStringExtra("channelName")
            // Once any extras exist, each string extra read with !! must be present or onCreate
            // throws; the two int extras fall back to 0.
            url = intent.getStringExtra("channelUrl")!!
            channelNumber = intent.getStringExtra("channelNumber")!!
            studentId = intent.getIntExtra("studentId", 0)
            vehicleId = intent.getIntExtra("vehicleId", 0)
            statusUrl = intent.getStringExtra("channelStatusUrl")!!
            imeiNumber = intent.getStringExtra("imeiNo")!!
            receiverUrl = intent.getStringExtra("channelReceiverUrl")!!
            cameraType = intent.getStringExtra("channelCameraType")!!
            isFromLive = intent.getBooleanExtra("isFromLive", false)
            initializePlayer()
        }
        // Runs even without extras, in which case the poll compares against empty statusUrl and
        // channelNumber.
        startStatusTimer()

        findViewById<AppCompatCheckBox>(R.id.volumeControl).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                nodePlayer?.setAudioEnable(true)
            } else {
                nodePlayer?.setAudioEnable(false)
            }
        }

        findViewById<AppCompatImageButton>(R.id.btnBack).setOnClickListener {
            releasePlayer()
            finish()
        }

        // A tap only acts while the button is shown, and hiding it right after building the player
        // keeps a second tap from building another.
        findViewById<AppCompatImageButton>(R.id.btnVideoPlay).setOnClickListener {
            if (it.visibility == View.VISIBLE) {
                initializePlayer()
                it.visibility = View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        nodePlayer?.start()
    }

    override fun onPause() {
        super.onPause()
        nodePlayer?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        timerDisposable?.dispose()
        nodePlayer?.release()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The same params object is assigned back at the end, and setting layout params requests a
        // new layout of the view.
        val layoutParams =
            findViewById<NodePlayerView>(R.id.nodePlayerView).layoutParams as ConstraintLayout.LayoutParams

        // Portrait fits the whole frame inside the view keeping its aspect ratio; landscape
        // stretches the frame to fill the view.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //portrait
            findViewById<NodePlayerView>(R.id.nodePlayerView).setUIViewContentMode(
                NodePlayerView.UIViewContentMode.ScaleAspectFit
            );

        } else {
            //landscape
            findViewById<NodePlayerView>(R.id.nodePlayerView).setUIViewContentMode(
                NodePlayerView.UIViewContentMode.ScaleToFill
            );
        }

        findViewById<NodePlayerView>(R.id.nodePlayerView).layoutParams = layoutParams
    }

    private fun startStatusTimer() {
        // The first tick fires at once (delay 0), then every 10 seconds, on a background
        // scheduler; each tick starts a separate status request.
        Observable.interval(
            0, 10,
            TimeUnit.SECONDS
        ).subscribeOn(Schedulers.io())
            .subscribe(object : Observer<Any> {
                override fun onSubscribe(d: Disposable) {
                    timerDisposable = d
                }

                override fun onNext(t: Any) {
                    getChannelStatus()
                }

                override fun onError(e: Throwable) {}
                override fun onComplete() {}

            })
    }

    private fun getChannelStatus() {
        TestMyRetrofit.getInstance().create(VtsService::class.java).getChannelStatus("stat")
            .subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()
            ).subscribe(object : Observer<ChannelStatusXML> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onNext(response: ChannelStatusXML) {
                    // Only applications named "live", in any letter case, are examined; their
                    // streams are put in a map keyed by stream name so statusUrl can be looked up
                    // directly, and a later stream with a duplicate name replaces the earlier one.
                    response.server?.application!!.forEach { application ->
                        if (application.name.equals("live", true)) {
                            application.live?.stream.let {
                                val liveStreams: MutableMap<String, Stream> = LinkedHashMap()

                                if (it != null) {
                                    for (item in it) {
                                        liveStreams[item.name!!] = item
                                    }
                                }

                                // Three cases send the start request: no streams, no stream named
                                // statusUrl, or that stream with a null active field. Example:
                                // streams "a" and "b" with statusUrl "c" sends it; stream "c" with
                                // active set sends nothing. Because the poll repeats, the request
                                // goes out every 10 seconds until the stream shows as active.
                                if (liveStreams.size > 0) {
                                    if (liveStreams.containsKey(statusUrl)) {
                                        val channelStream = liveStreams[statusUrl]
                                        if (channelStream?.active == null) {
                                            setStartVehicleCamera(channelNumber)
                                        }
                                    } else {
                                        setStartVehicleCamera(channelNumber)
                                    }
                                } else {
                                    setStartVehicleCamera(channelNumber)
                                }
                            }

                        }
                    }
                }

                override fun onError(e: Throwable) {
                    // A failed poll is only logged; the next tick makes a fresh request.
                    Log.d("liveVideo", e.message.toString())
                }

                override fun onComplete() {}

            })
    }

    private fun setStartVehicleCamera(channelNum: String) {
        // imeiNumber must parse as a Long, or toLong throws before the request is made. Results
        // are only logged, and with no observeOn these callbacks run on the io scheduler.
        getRemote().getMdvrLiveVideo(
            "setStreamingStatus",
            vehicleId,
            "live",
            channelNum,
            receiverUrl,
            cameraType,
            imeiNumber.toLong(),
            studentId
        )
            .subscribeOn(Schedulers.io())
            .subscribe(object : Observer<ApiResponse<JsonObject>> {
                override fun onSubscribe(d: Disposable) {
                    Log.d("liveVideo", "onSubscribe")
                }

                override fun onError(e: Throwable) {
                    Log.d("liveVideo", e.message.toString())
                }

                override fun onNext(t: ApiResponse<JsonObject>) {
                    Log.d("liveVideo", t.toString())

                }

                override fun onComplete() {
                    Log.d("liveVideo", "onComplete")
                }
            })
    }

    private fun hideSystemUiFullScreen() {
        // Hide the system bars in sticky immersive mode
        val decorView = window.decorView

        // Set the UI visibility flags to hide the system UI
        val uiOptions = (
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        // LAYOUT_STABLE and LAYOUT_HIDE_NAVIGATION lay content out as if the bars were absent,
        // while FULLSCREEN and HIDE_NAVIGATION hide them. With IMMERSIVE_STICKY, a swipe shows the
        // bars briefly before they hide again.
        decorView.systemUiVisibility = uiOptions
    }

    private fun initializePlayer() {

        // Assigning overwrites the field without releasing what it held, so any earlier player
        // must already have been released by this point.
        nodePlayer = Utility.loadPlayer(this, findViewById(R.id.nodePlayerView), url, true)
        nodePlayer?.setNodePlayerDelegate(object : NodePlayerDelegate {
            override fun onEventCallback(player: NodePlayer, event: Int, msg: String) {
                Log.d("NodePlayer", "Event: " + event + " Message: " + msg)
                // Each UI change is posted to the player view so it runs on the main thread,
                // whatever thread delivers the event. Buffering shows the spinner and ready hides
                // it.
                when (event) {
                    Constants.PlayerBuffering -> findViewById<NodePlayerView>(R.id.nodePlayerView).post {
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                    }
                    Constants.PlayerReady -> findViewById<NodePlayerView>(R.id.nodePlayerView).post {
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    }
                    // The player is stopped and released (the field no longer holds it), and the
                    // play button is shown so the user can start a fresh player.
                    Constants.PlayerEOF -> {
                        // Acts only if the player still reports playing; the stop, release and
                        // button change are posted as well, so they run on the main thread after
                        // this callback returns.
                        if (nodePlayer!!.isPlaying) {
                            findViewById<NodePlayerView>(R.id.nodePlayerView).post {
                                nodePlayer?.stop()
                                releasePlayer()

                                findViewById<AppCompatImageButton>(R.id.btnVideoPlay).visibility =
                                    View.VISIBLE
                            }
                        }
                    }
                }
            }
        })
    }

    private fun releasePlayer() {
        // Nulling the field after release keeps onResume, onPause and onDestroy from touching a
        // released player, and makes repeat calls do nothing.
        if (nodePlayer != null) {
            nodePlayer?.release()
            nodePlayer = null
        }
    }

}
