/*
 * Plays a dash-cam video stream full screen with NodePlayer, either a live channel or a recorded
 * clip whose relative path is joined to the session's base URL. Intent extras pick the mode in
 * onCreate. For a live channel, a ten-second RxJava interval polls the media server's status
 * document and asks the backend to start the vehicle camera whenever the watched stream is absent
 * or inactive. A single nodePlayer reference is shared by the lifecycle callbacks, the play button
 * and the player delegate, and clearing it to null turns later start, stop and audio calls into
 * no-ops.
 */
package welratec.btrackparent.livecamera.dashcam

import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageButton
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
import welratec.btrackparent.R
import welratec.extra.Constants
import welratec.extra.Utility
import welratec.model.ChannelStatusXML
import welratec.model.VideoData
import welratec.model.xmlmodels.Stream
import welratec.remote.ApiResponse
import welratec.remote.TestMyRetrofit
import welratec.remote.VtsService
import welratec.widget.BaseActivity

class DashCamLandscapeActivity : BaseActivity() {

    /**
     * Null before initializePlayer, after releasePlayer and after an end-of-stream release, so
     * every use goes through a safe call.
     */
    private var nodePlayer: NodePlayer? = null

    private var channelNumber: String = ""
    private var url: String = ""
    private var timerDisposable: Disposable? = null
    /**
     * Stream name that getChannelStatus looks up among the server's live streams.
     */
    private var statusUrl: String = ""
    private var vehicleId : Int = 0
    private var imeiNo: String = ""
    /**
     * Assigned only on the live path, and it is read only by setStartVehicleCamera, which only the
     * live timer reaches.
     */
    private lateinit var videoData : VideoData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dash_cam_landscape)
        hideSystemUiFullScreen()

        if (intent.extras != null) {
            url = intent.getStringExtra("channelUrl")
            val isFromLiveVideo = intent.getBooleanExtra("isFromLive",false)
            if (isFromLiveVideo){
                channelNumber = intent.getStringExtra("channelNumber")
                statusUrl = intent.getStringExtra("channelStatusUrl")
                vehicleId = intent.getIntExtra("vehicleId",0)
                // A live launch must supply imeiNo, because the not-null assertion throws when it
                // is missing.
                imeiNo = intent.getStringExtra("imeiNo")!!
                videoData = intent.getSerializableExtra("videoData") as VideoData
                // Only a live channel has a stream to watch on the status page.
                startStatusTimer()
            }else{
                // Recorded channels carry a path relative to the session's base URL
                url = helper.getBaseUrl() + url
            }

            // Without any extras no player is built, so nodePlayer stays null and the controls do
            // nothing.
            initializePlayer()
        }

        findViewById<AppCompatImageButton>(R.id.btnBack).setOnClickListener {
            releasePlayer()
            finish()
        }

        // Toggles sound on whichever player currently exists and does nothing while none does.
        findViewById<AppCompatCheckBox>(R.id.volumeControl).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
               nodePlayer?.setAudioEnable(true)
            } else {
                nodePlayer?.setAudioEnable(false)
            }
        }

        // The play button is shown only after end of stream has released the old player, so a tap
        // builds a fresh player on the same url and hides the button again.
        findViewById<AppCompatImageButton>(R.id.btnVideoPlay).setOnClickListener {
            if (it.visibility == View.VISIBLE) {
                initializePlayer()
                it.visibility = View.GONE
            }
        }
    }

    /**
     * Also runs right after onCreate, so a freshly loaded player gets start here, and it resumes
     * after onPause stopped it.
     */
    override fun onResume() {
        super.onResume()
        nodePlayer?.start()
    }

    override fun onPause() {
        super.onPause()
        nodePlayer?.stop()
    }

    /**
     * Disposing the timer stops status polling, so no camera-start requests go out once the screen
     * is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        timerDisposable?.dispose()
        releasePlayer()
    }

    /**
     * Portrait keeps the aspect ratio and landscape stretches to fill. The unchanged layout params
     * are set back so the view lays itself out again for the new size.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val params = findViewById<NodePlayerView>(R.id.nodePlayerView).layoutParams as ConstraintLayout.LayoutParams
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById<NodePlayerView>(R.id.nodePlayerView).setUIViewContentMode(NodePlayerView.UIViewContentMode.ScaleAspectFit)
        } else {
            findViewById<NodePlayerView>(R.id.nodePlayerView).setUIViewContentMode(NodePlayerView.UIViewContentMode.ScaleToFill)
        }
        findViewById<NodePlayerView>(R.id.nodePlayerView).setLayoutParams(params)
    }

    /**
     * Releases the player before leaving. The later onDestroy call then finds nodePlayer null and
     * skips a second release.
     */
    override fun onBackPressed() {
        releasePlayer()
        super.onBackPressed()
    }

    /**
     * Hides the status and navigation bars. With immersive sticky, a swipe shows the bars only
     * briefly.
     */
    private fun hideSystemUiFullScreen() {
        val decorView = window.decorView
        decorView.systemUiVisibility = (
                    View.STATUS_BAR_HIDDEN
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            )


    }
    private fun startStatusTimer() {
        // The zero initial delay fires the first status check at once, then once every 10 seconds
        // until onDestroy disposes it. Errors end polling silently.
        Observable.interval(0L, 10, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .subscribe(object : Observer<Long> {
                override fun onSubscribe(d: Disposable) {
                    timerDisposable = d
                }

                override fun onNext(t: Long) {
                    getChannelStatus()
                }

                override fun onError(e: Throwable) {
                }

                override fun onComplete() {
                }
            })
    }

    private fun getChannelStatus(){
        // The result is delivered on the main thread, where it may go on to trigger
        // setStartVehicleCamera.
        TestMyRetrofit.getInstance().create(VtsService::class.java).getChannelStatus("stat")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ChannelStatusXML?> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onNext(response: ChannelStatusXML) {
                    // Only applications named "live", compared case-insensitively, are checked.
                    // Each one that matches can trigger its own camera-start request.
                    for (application in response.server?.application!!) {
                        if (application.name.equals("live",true)){
                            // Keyed by stream name, so a repeated name keeps the last stream seen.
                            // For streams "cam1" and "cam2" with statusUrl "cam3", the lookup
                            // misses and the camera is started. With statusUrl "cam2" and its
                            // active field null, it is started as well.
                            val liveStreams: MutableMap<String, Stream> =
                                LinkedHashMap()
                            application.live?.stream?.forEach {
                                liveStreams[it.name!!] = it
                            }

                            // Restart the camera stream when it is missing or inactive on the server
                            if (liveStreams.size > 0){
                                if (liveStreams.containsKey(statusUrl)){
                                    val stream = liveStreams[statusUrl]
                                    // A null active field counts as not streaming, and any
                                    // non-null value counts as running.
                                    if (stream?.active == null){
                                        setStartVehicleCamera()
                                    }
                                }else{
                                    setStartVehicleCamera()
                                }
                            }else{
                                setStartVehicleCamera()
                            }
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    Log.d("liveVideo",e.message.toString())
                }

                override fun onComplete() {
                }
            })
    }

    private fun setStartVehicleCamera(){
        // Requests live streaming for this vehicle's camera type. imeiNo must parse as a Long, and
        // the response is only logged, so no main-thread hop is needed.
        remote.getDashCamLiveVideo("setStreamingStatus",vehicleId,"live",videoData.cameraTypeName, imeiNo.toLong())
            .subscribeOn(Schedulers.io())
            .subscribe(object : Observer<ApiResponse<JsonObject>?> {
                override fun onSubscribe(d: Disposable) {
                    Log.d("liveVideo","onSubscribe")
                }

                override fun onNext(t: ApiResponse<JsonObject>) {
                    Log.d("liveVideo",t.toString())
                }

                override fun onError(e: Throwable) {
                    Log.d("liveVideo",e.message.toString())
                }

                override fun onComplete() {
                    Log.d("liveVideo","onComplete")
                }
            })
    }

    private fun initializePlayer() {
        val nodePlayerView = findViewById<NodePlayerView>(R.id.nodePlayerView)
        // Replaces the reference each time. From the play button this happens only after the EOF
        // branch has already released and cleared the previous player.
        nodePlayer = Utility.loadPlayer(
            this,
            nodePlayerView,
            url,
            true
        )

        nodePlayer?.setNodePlayerDelegate(object : NodePlayerDelegate {
            // Callbacks may arrive off the main thread, so every view change is posted to
            // nodePlayerView.
            override fun onEventCallback(player: NodePlayer?, event: Int, msg: String?) {
                Log.d("NodePlayer", "Event: $event Message: $msg")
                when (event) {
                    Constants.PlayerReady -> {
                        // Playback Started
                        nodePlayerView.post {
                            findViewById<ProgressBar>(R.id.loadingNodePlayer).visibility = View.GONE
                        }

                    }
                    Constants.PlayerBuffering -> {
                        // Buffer loading
                        nodePlayerView.post {
                            findViewById<ProgressBar>(R.id.loadingNodePlayer).visibility = View.VISIBLE
                        }
                    }
                    // Stops, releases and forgets it only if the player still reports playing, then
                    // shows the play button so the user can start a new player.
                    Constants.PlayerEOF -> {
                        // Playback ends
                        if (player!!.isPlaying) {
                            nodePlayerView.post {
                                player.stop()
                                player.release()
                                // The identity check keeps the field from being cleared if it
                                // already points to a newer player built by a play-button tap.
                                if (nodePlayer === player) nodePlayer = null
                                findViewById<AppCompatImageButton>(R.id.btnVideoPlay).visibility = View.VISIBLE
                            }
                        }
                    }
                }
            }
        })
    }

    private fun releasePlayer() {
        // Setting the field to null makes repeated calls, such as back press followed by
        // onDestroy, release only once.
        if (nodePlayer != null) {
            nodePlayer?.release()
            nodePlayer = null
        }
    }
}
