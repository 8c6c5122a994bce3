/*
 * Plays a dash cam's live RTMP stream for one vehicle and keeps it running. On create it reads the
 * vehicle, device number and server details from the intent, builds two channel entries, opens the
 * front channel in the player and starts a ten-second timer. Each tick pulls the streaming
 * server's status report. When the current stream is missing or has no active value, it sends a
 * toggle request asking the device to stream again. Switching cameras sends the same request and
 * rebuilds the player only after it succeeds, signalled through the shared isSwitchCamera flag.
 */
package welratec.btrackparent.livecamera.dashcam

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import cn.nodemedia.NodePlayer
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_dash_cam_video.*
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

class DashCamVideoActivity : BaseActivity() {
    /**
     * Held so onDestroy can end the status polling; it is set in the timer's onSubscribe.
     */
    private var timerDisposable: Disposable? = null
    private var vehicleId: Int = 0
    private lateinit var videoData: VideoData
    private var nodePlayer: NodePlayer? = null
    private var url = ""
    /**
     * Holds a stream name looked up in the server status report, not a full address; it is taken
     * from htUrlStatus for the channel opened at start.
     */
    private var statusUrl = ""
    private var channelNumber = ""
    /**
     * Set by the switch button so that the next successful toggle response rebuilds the player;
     * toggles started by status checks leave it false and keep the current player.
     */
    private var isSwitchCamera: Boolean = false
    /**
     * Keyed by two-digit channel number, "01" and "02", and filled by getChannelList in that
     * insertion order.
     */
    private val htVideoData = LinkedHashMap<String, VideoData>()
    /**
     * Uses the same keys as htVideoData, each mapped to the stream name that getChannelStatus
     * looks for.
     */
    private val htUrlStatus = LinkedHashMap<String, String>()
    private var imeiNo: String = ""


    companion object {
        private const val FRONT = "01"
        private const val BACK = "02"
    }

    enum class VideoType {
        HLS,
        RTMP
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dash_cam_video)

        bindToolBar()
        displayHomeButton()


        Utility.setStatusBarColor(this, R.color.colorLiveStreamBg)

        toolbar.setNavigationIcon(R.drawable.ic_back_blue)
        toolbar.title = getString(R.string.live_video)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // The first tick fires with no delay, then one follows every ten seconds.
        startStatusTimer()

        if (intent.extras != null) {
            videoData = intent.getSerializableExtra("videoData") as VideoData
            vehicleId = intent.getIntExtra("vehicleId", 0)
            imeiNo = intent.getStringExtra("imeiNo")!!

            // Must follow reading videoData and imeiNo, because the channel URLs are built from
            // them. It must also come before the lookups below, which use !! and throw if a key is
            // absent.
            getChannelList()

            channelNumber = FRONT
            url = htVideoData[FRONT]!!.videoUrl
            statusUrl = htUrlStatus[channelNumber]!!
            initializePlayer()
        }

        btnSwitchCam.setOnClickListener {
            // Acts only while playing. The new URL is stored now, but the player is rebuilt only
            // when the toggle request for the new channel succeeds.
            if (nodePlayer?.isPlaying == true) {
                channelNumber = if (channelNumber == FRONT) BACK else FRONT
                url = htVideoData[channelNumber]?.videoUrl!!

                isSwitchCamera = true
                setStartVehicleCamera(channelNumber)
            }
        }

        btnMaxCam.setOnClickListener {
            // Hands the current channel, its URL and its stream name to the landscape screen so it
            // can continue the same stream.
            startActivity(
                Intent(this, DashCamLandscapeActivity::class.java)
                    .putExtra("isFromLive", true)
                    .putExtra("vehicleId", vehicleId)
                    .putExtra("imeiNo", imeiNo)
                    .putExtra("videoData", videoData)
                    .putExtra("channelNumber", channelNumber)
                    .putExtra("channelUrl", url)
                    .putExtra("channelStatusUrl", statusUrl)
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Pairs with onPause so the stream plays only while this screen is in front.
        nodePlayer?.start()
    }

    override fun onPause() {
        super.onPause()
        nodePlayer?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the status polling and frees the player, both of which belong to this screen.
        timerDisposable?.dispose()
        nodePlayer?.release()
    }

    private fun getChannelList() {
        // Builds channels 01 and 02. generateVideoUrl depends only on imeiNo and the server, so
        // both channels get the same RTMP address and stream name. For imeiNo 123, each address
        // ends in /live/123 and each stream name is 123. Only the title and the map key differ.
        for (i in 1..2) {
            val channelNum = String.format("%02d", i)
            val channelData = VideoData()
            val (streamingUrl, streamingStatusUrl) = generateVideoUrl(VideoType.RTMP)
            channelData.videoUrl = streamingUrl
            channelData.channelNumber = channelNum
            channelData.channelTitle = getString(R.string.channel) + " " + channelNum
            channelData.storageServer = this.videoData.storageServer
            channelData.cameraTypeName = this.videoData.cameraTypeName

            htVideoData[channelNum] = channelData
            htUrlStatus[channelNum] = streamingStatusUrl
        }
    }

    /**
     * Returns the play address and the stream name. With HLS and imeiNo 123, the name is 123_hi
     * and the http address ends in /123_hi.m3u8. With RTMP, the name stays 123 and sits under the
     * live path.
     */
    private fun generateVideoUrl(urlType: VideoType): Pair<String, String> {
        var streamingUrl = ""
        var streamingStatusUrl = imeiNo
        if (urlType == VideoType.HLS) {
            streamingStatusUrl = "${imeiNo}_hi"
            streamingUrl = "http://${videoData.streamingServer}/${streamingStatusUrl}.m3u8"
        } else {
            streamingUrl =
                "rtmp://${videoData.streamingServer}/live/${streamingStatusUrl}"
        }
        return Pair(streamingUrl, streamingStatusUrl)
    }

    private fun startStatusTimer() {
        // Emits 0, 1, 2 and so on, starting now and then every 10 seconds. The emitted value is
        // ignored, and errors and completion are dropped.
        Observable.interval(0, 10, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .subscribe(object : Observer<Long> {
                override fun onSubscribe(d: Disposable) {
                    timerDisposable = d
                }

                override fun onComplete() {}

                override fun onNext(t: Long) {
                    getChannelStatus()
                }

                override fun onError(e: Throwable) {}

            })
    }

    private fun getChannelStatus() {
        // Fetches the server status report with the "stat" argument and handles the result on the
        // main thread.
        TestMyRetrofit.getInstance().create(VtsService::class.java)
            .getChannelStatus("stat").subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ChannelStatusXML> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onNext(response: ChannelStatusXML) {
                    // Only applications named live, in any letter case, are checked.
                    response.server?.application!!.forEach { application ->
                        if (application.name.equals("live", ignoreCase = true)) {
                            val streams = application.live?.stream
                            // Streams are indexed by name; if a name repeats, the later stream
                            // wins.
                            val htStream = LinkedHashMap<String, Stream>()
                            streams?.forEach { stream ->
                                htStream[stream.name!!] = stream
                            }

                            // Three cases restart the stream: no streams at all, no stream named
                            // statusUrl, or that stream with a null active value. A stream that is
                            // present with any active value is left alone.
                            if (htStream.size > 0) {
                                if (htStream.containsKey(statusUrl)) {
                                    val channelStream = htStream[statusUrl]
                                    if (channelStream?.active == null) {
                                        //reload stream
                                        setStartVehicleCamera(channelNumber)
                                    }
                                } else {
                                    //reload stream
                                    setStartVehicleCamera(channelNumber)
                                }
                            } else {
                                setStartVehicleCamera(channelNumber)
                            }
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    Log.d("liveVideo", e.message.toString())
                }

                override fun onComplete() {}
            })
    }

    private fun setStartVehicleCamera(channelNum: String) {
        // Asks the server to toggle dash cam live streaming for this vehicle and device, sending
        // the channel's camera type name. imeiNo is parsed with toLong, which throws on
        // non-numeric text.
        remote.getDashCamLiveVideo(
            "setStreamingStatus",
            vehicleId,
            "dashcamp_live_toggle",
            htVideoData[channelNum]?.cameraTypeName,
            imeiNo.toLong()
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ApiResponse<JsonObject?>> {
                override fun onComplete() {
                    Log.d("liveVideo", "onComplete")
                }

                override fun onSubscribe(d: Disposable) {
                    Log.d("liveVideo", "onSubscribe")
                }

                override fun onNext(response: ApiResponse<JsonObject?>) {
                    Log.d("liveVideo", response.toString())

                    // Only a successful response after a camera switch rebuilds the player. The
                    // flag is cleared first, so later toggles started by status checks don't
                    // rebuild it.
                    if (response.isSuccess()) {
                        if (isSwitchCamera) {
                            isSwitchCamera = false
                            initializePlayer()
                        }

                    }
                }

                override fun onError(e: Throwable) {
                    Log.d("liveVideo", e.message.toString())
                }
            })
    }

    private fun initializePlayer() {
        // The player of the stream switched from stops and is freed before the new one starts.
        nodePlayer?.stop()
        nodePlayer?.release()
        val player = Utility.loadPlayer(this, nodePlayerView, url, false)
        nodePlayer = player
        // Player events update the spinner through post, so the view changes run on the main
        // thread.
        player.setNodePlayerDelegate { eventPlayer, event, msg ->
            Log.d("NodePlayer", "Event: $event Message: $msg")
            when (event) {
                Constants.PlayerBuffering -> {
                    nodePlayerView.post {
                        loadingNodePlayer.visibility = View.VISIBLE
                    }
                }
                Constants.PlayerReady -> {
                    nodePlayerView.post {
                        loadingNodePlayer.visibility = View.GONE
                    }
                }
                // Event 1103 hides the spinner, then stops and releases this player instance and
                // forgets it, if it is still the current one.
                Constants.PlayerEOF -> {
                    nodePlayerView.post {
                        loadingNodePlayer.visibility = View.GONE
                        eventPlayer.stop()
                        eventPlayer.release()
                        // The identity check keeps a late end event from an older player from
                        // clearing a newer one.
                        if (nodePlayer === eventPlayer) nodePlayer = null
                    }
                }
            }
        }
    }
}
