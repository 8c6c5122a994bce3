/*
 * Shows a vehicle's camera channels as live video players in a list or a two-column grid the user
 * can switch between, and keeps the channels' streams running on the server. onCreate builds one
 * VideoData per channel from the VideoData it is launched with, keyed by a two-digit channel
 * number. It then asks the server to start streaming each channel and fills the RecyclerView only
 * after all those start calls finish. A ten-second timer polls stream status and re-sends the
 * start request for any channel whose stream is missing or has no active value. The insertion
 * order of the channel map is the channel order used by the adapter, the polling and the filter
 * screen.
 */
package welratec.btrackparent.livecamera.mdvr

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager

import com.google.gson.JsonObject

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_live_video_portrait.*

import welratec.adapter.LiveVideoAdapter
import welratec.btrackparent.R
import welratec.extra.Utility
import welratec.model.ChannelStatusXML
import welratec.model.VideoData
import welratec.model.xmlmodels.Stream
import welratec.remote.ApiResponse
import welratec.remote.TestMyRetrofit
import welratec.remote.VtsService
import welratec.widget.BaseActivity

class LiveVideoPortraitActivity : BaseActivity() {

    /**
     * LIST shows one player per row with no padding; GRID shows two per row padded by the grid
     * margin, as set in changeLayoutManager.
     */
    enum class VideoMode {
        LIST,
        GRID
    }

    /**
     * Selects the URL form built by generateVideoUrl; getChannelList only requests RTMP.
     */
    enum class VideoType {
        HLS,
        RTMP
    }

    private lateinit var videoData: VideoData
    /**
     * Channel data keyed by two-digit channel number; the LinkedHashMap keeps channels in
     * ascending order, and getSelectedChannels relies on that order when it matches flags by
     * position.
     */
    private val htVideoData = LinkedHashMap<String, VideoData>()

    /**
     * Filled together with htVideoData, so both maps hold the same keys; the polling loop iterates
     * this map to decide which channels to restart.
     */
    private val htUrlStatus = LinkedHashMap<String, String>()
    private var gridLayoutManager: GridLayoutManager? = null
    private lateinit var adapter: LiveVideoAdapter

    private lateinit var menuListGrid: MenuItem
    /**
     * Starts as GRID even though gridLayoutManager is created with one span; the
     * changeLayoutManager call in initRecyclerView applies the matching span count.
     */
    private var videoMode: VideoMode = VideoMode.GRID

    /**
     * Handle of the status polling timer, disposed in onDestroy so polling stops with the
     * activity.
     */
    private var timerDisposable: Disposable? = null
    /**
     * Start-streaming requests built by setStartVehicleCamera(); entries are only appended, and
     * onCreate concatenates them.
     */
    private val alObserver: ArrayList<Observable<ApiResponse<JsonObject>>> = ArrayList()

    /**
     * studentId arrives as a String extra and is parsed to Int; vehicleId arrives as an Int extra.
     */
    private var studentId: Int = 0
    private var vehicleId: Int = 0
    private var imeiNo: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_video_portrait)
        bindToolBar()
        displayHomeButton()

        Utility.setStatusBarColor(this, R.color.colorLiveStreamBg)

        toolbar.setNavigationIcon(R.drawable.ic_back_blue)
        toolbar.title = getString(R.string.live_video)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        // The timer fires at once; if a tick is handled before getChannelList fills htUrlStatus,
        // the empty map makes the restart loops do nothing.
        startStatusTimer()
        // Created with one span; changeLayoutManager later sets one or two spans depending on
        // videoMode.
        gridLayoutManager = GridLayoutManager(applicationContext, 1)
        rvPlayer.layoutManager = gridLayoutManager
        adapter = LiveVideoAdapter(
            this,
            object : LiveVideoAdapter.OnFullScreenListener {
                override fun onEnterFullScreen(position: Int, videoData: VideoData) {
                    if (isInternetAvailable()) {
                        // Hands the tapped channel's server, camera type, stream URL, title and
                        // number to the landscape player, plus its stream name from htUrlStatus
                        // under channelStatusUrl.
                        startActivity(
                            Intent(
                                this@LiveVideoPortraitActivity,
                                LiveVideoLandscapeActivity::class.java
                            )
                                .putExtra("studentId", studentId)
                                .putExtra("vehicleId", vehicleId)
                                .putExtra("imeiNo", imeiNo)
                                .putExtra(
                                    "channelReceiverUrl", videoData.storageServer
                                )
                                .putExtra(
                                    "channelCameraType",
                                    videoData.cameraTypeName
                                )
                                .putExtra("channelUrl", videoData.videoUrl)
                                .putExtra("channelName", videoData.channelTitle)
                                .putExtra("channelNumber", videoData.channelNumber)
                                .putExtra(
                                    "channelStatusUrl",
                                    htUrlStatus[videoData.channelNumber]
                                )
                                .putExtra("isFromLive", true)
                        )
                    } else {
                        // Without a connection the landscape player is not opened and the settings
                        // dialog is shown instead.
                        openSettingDialog()
                    }
                }
            }
        )

        // Everything below needs the launch extras; without them no channels are built, no start
        // requests are sent and no adapter is attached.
        if (intent.extras != null) {
            videoData = intent.getSerializableExtra("videoData") as VideoData
            // The studentId and imeiNo extras are required: a null value throws here, and
            // studentId must parse as an integer.
            studentId = intent.getStringExtra("studentId")!!.toInt()
            vehicleId = intent.getIntExtra("vehicleId", 0)
            imeiNo = intent.getStringExtra("imeiNo")!!
            // Must run before setStartVehicleCamera(), which builds one request for each entry in
            // htVideoData.
            getChannelList()
            showLoading()
            // concat subscribes to the per-channel requests one after another, so the list appears
            // only after every channel has been asked to start; each request turns errors into an
            // error response, so one failing channel neither stops the chain nor skips
            // doOnComplete.
            Observable.concat(
                setStartVehicleCamera()
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete {
                    hideLoading()
                    initRecyclerView()
                }
                .subscribe()
        }
    }

    private fun startStatusTimer() {
        // First poll at time zero, then one every 10 seconds until timerDisposable is disposed.
        Observable.interval(0, 10, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .subscribe(object : Observer<Long> {
                override fun onNext(t: Long) {
                    getChannelStatus()
                }

                override fun onSubscribe(d: Disposable) {
                    timerDisposable = d
                }

                override fun onError(e: Throwable) {

                }

                override fun onComplete() {
                }
            })
    }

    private fun getChannelStatus() {
        // Runs on each tick; results are handled on the main thread, which is where htUrlStatus is
        // read.
        TestMyRetrofit.getInstance().create(VtsService::class.java).getChannelStatus("stat")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ChannelStatusXML> {
                override fun onNext(response: ChannelStatusXML) {
                    val applications = response.server?.application!!
                    for (application in applications) {
                        // Only the application named live, in any letter case, is checked for
                        // camera streams; other applications are ignored.
                        if (application.name.equals("live", true)) {
                            val streams = application.live?.stream
                            // Indexes the reported streams by name so each channel's expected
                            // stream name can be looked up directly.
                            val liveStreams = LinkedHashMap<String, Stream>()
                            streams?.let { list ->
                                for (item in list) {
                                    liveStreams[item.name!!] = item
                                }
                            }

                            // If the server reports no live streams at all, every channel is asked
                            // to start again.
                            if (liveStreams.size > 0) {
                                for (key in htUrlStatus.keys) {
                                    // htUrlStatus maps a channel number to its stream name, such
                                    // as "01" to "live_<imei>_01_00". liveStreams is keyed by stream
                                    // name.
                                    if (liveStreams.containsKey(htUrlStatus[key])) {
                                        val streamItem = liveStreams[htUrlStatus[key]]
                                        // A stream that is listed but has no active value counts
                                        // as not running and is restarted. For example, with
                                        // channels 01 and 02 and only live_<imei>_01_00 reported
                                        // as active, only 02 is restarted.
                                        if (streamItem?.active == null) {
                                            setStartVehicleCamera(key)
                                        }
                                    } else {
                                        setStartVehicleCamera(key)
                                    }
                                }
                            } else {
                                for (key in htUrlStatus.keys) {
                                    setStartVehicleCamera(key)
                                }

                            }
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    // Failed polls are only logged; the next tick tries again.
                    Log.d("liveVideo", e.message.toString())
                }

                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                }
            })
    }

    override fun onResume() {
        super.onResume()
        if (isInternetAvailable()) {
            // Players start only when a connection is available; otherwise they stay stopped until
            // the next resume.
            adapter.startPlayers()
        }
    }

    override fun onPause() {
        // Players are stopped on every pause and started again in onResume.
        adapter.stopPlayers()
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Players are released and the polling timer is disposed, so no further restart requests
        // come from polling.
        adapter.releasePlayers()
        timerDisposable?.dispose()
    }

    private fun setStartVehicleCamera(): ArrayList<Observable<ApiResponse<JsonObject>>> {
        for (key in htVideoData.keys) {
            // imeiNo must be numeric, because it is sent as a Long; a non-numeric value throws
            // while the list is built.
            val observerCallStartVehicleCamera =
                getRemote().getMdvrLiveVideo(
                    "setStreamingStatus",
                    vehicleId,
                    "live",
                    htVideoData[key]?.channelNumber,
                    htVideoData[key]?.storageServer,
                    htVideoData[key]?.cameraTypeName,
                    imeiNo.toLong(),
                    studentId
                )
                    .onErrorReturn { ApiResponse.getErrorApi() }
                    .flatMap { apiResponse ->
                        if (apiResponse.isSuccess) {
                            // Successful responses are only logged; failed calls and error
                            // responses pass through unchanged.
                            Log.d("liveVideo", apiResponse.toString())
                        }
                        Observable.just(apiResponse)
                    }
            alObserver.add(observerCallStartVehicleCamera)
        }
        // Returns the field itself, not a copy.
        return alObserver
    }

    /**
     * channelNumber is a number such as "01", the same key used by htVideoData and htUrlStatus.
     */
    private fun setStartVehicleCamera(channelNumber: String) {
        // One-channel restart used by the polling loop; the response is only logged and no
        // subscription handle is kept.
        getRemote().getMdvrLiveVideo(
            "setStreamingStatus",
            vehicleId,
            "live",
            channelNumber,
            htVideoData[channelNumber]?.storageServer,
            htVideoData[channelNumber]?.cameraTypeName,
            imeiNo.toLong(),
            studentId
        )
            .subscribeOn(Schedulers.io())
            .subscribe(object : Observer<ApiResponse<JsonObject>> {
                override fun onComplete() {
                    Log.d("liveVideo", "onComplete")
                }

                override fun onSubscribe(d: Disposable) {
                    Log.d("liveVideo", "onSubscribe")
                }

                override fun onNext(t: ApiResponse<JsonObject>) {
                    Log.d("liveVideo", t.toString())
                }

                override fun onError(e: Throwable) {
                    Log.d("liveVideo", e.message.toString())
                }
            })
    }

    private fun initRecyclerView() {
        // Applies the current mode's span count and padding before the adapter is attached.
        changeLayoutManager()
        rvPlayer.adapter = adapter
        // Channels are passed in htVideoData order, starting with 01.
        adapter.addData(ArrayList(htVideoData.values))
    }

    /**
     * Rebuilds the player list after the channel filter screen returns. The first element of the
     * returned list is dropped, and the remaining entries are matched to htVideoData by position,
     * so entry i sets isSelected on the i-th channel. For example, a returned list of four items
     * leaves three, which set the flags on channels 01, 02 and 03. The trimmed list must not be
     * longer than htVideoData, or indexing into channels fails.
     */
    private fun getSelectedChannels(mediaObjects: ArrayList<VideoData>) {
        adapter.releasePlayers()
        mediaObjects.removeAt(0)
        // The list holds the same VideoData objects as htVideoData, so the new flags stay in the
        // map and are sent again on the next filter launch.
        val channels = ArrayList(htVideoData.values)
        for (i in 0 until mediaObjects.size) {
            channels[i].isSelected = mediaObjects[i].isSelected
        }
        adapter.addData(channels)
    }

    /**
     * Builds htVideoData and htUrlStatus only once; later calls with a filled map only reset
     * visibility.
     */
    private fun getChannelList() {
        no_data_view_white.visibility = View.GONE
        rvPlayer.visibility = View.VISIBLE
        if (htVideoData.size == 0) {
            val totalChannel = videoData.totalChannel
            // With zero or fewer channels, the empty view is shown instead of the list.
            if (totalChannel > 0) {
                for (i in 1..totalChannel) {
                    // Zero-padded to two digits: channel 1 becomes "01", while channel 12 stays
                    // "12".
                    val channelNumber = String.format("%02d", i)

                    val channelData = VideoData()
                    val pairUrl = generateVideoUrl(channelNumber, VideoType.RTMP)
                    channelData.videoUrl = pairUrl.first
                    channelData.channelNumber = channelNumber
                    channelData.channelTitle = "${getString(R.string.channel)} $channelNumber"
                    channelData.storageServer = videoData.storageServer
                    channelData.cameraTypeName = videoData.cameraTypeName
                    htVideoData[channelNumber] = channelData
                    // Stores the stream name, the second half of the pair, which is matched
                    // against the reported stream names.
                    htUrlStatus[channelNumber] = pairUrl.second
                }
            } else {
                no_data_view_white.visibility = View.VISIBLE
                rvPlayer.visibility = View.GONE
            }
        }
    }

    private fun generateVideoUrl(channelNumber: String, urlType: VideoType): Pair<String, String> {
        val videoUrlStatus: String
        val videoUrl: String
        if (urlType === VideoType.HLS) {
            videoUrlStatus =
                "live_${imeiNo}_${channelNumber}_00_hi"
            videoUrl = "http://${videoData.streamingServer}/${videoUrlStatus}.m3u8"
        } else {
            videoUrlStatus = "live_${imeiNo}_${channelNumber}_00"
            videoUrl = "rtmp://${videoData.streamingServer}/live" +
                    "/" + videoUrlStatus
        }
        return Pair(videoUrl, videoUrlStatus)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1001 is the request code of the channel filter launch; resultCode is not checked, so any
        // returned data is applied.
        if (requestCode == 1001 && data != null) {
            getSelectedChannels(data.getSerializableExtra("channelList") as ArrayList<VideoData>)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_live_streaming, menu)
        menuListGrid = menu.findItem(R.id.menu_list_grid)
        // The icon shows the mode a tap switches to: the grid icon while in list mode and the list
        // icon while in grid mode.
        if (videoMode === VideoMode.LIST) {
            menuListGrid.setIcon(R.drawable.ic_grid)
            menuListGrid.title = resources.getString(R.string.grid_list)
        } else {
            menuListGrid.setIcon(R.drawable.ic_list)
            menuListGrid.title = resources.getString(R.string.list_grid)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_list_grid -> {
                // Toggles the mode, then relays out the list and swaps the icon and title to offer
                // the other mode.
                videoMode =
                    if (videoMode === VideoMode.LIST) VideoMode.GRID else VideoMode.LIST
                changeLayoutManager()
                if (videoMode === VideoMode.LIST) {
                    item.setIcon(R.drawable.ic_grid)
                    item.title = resources.getString(R.string.grid_list)
                } else {
                    item.setIcon(R.drawable.ic_list)
                    item.title = resources.getString(R.string.list_grid)
                }
            }
            R.id.menu_live_streaming_filter -> {
                // Sends the current channels with their selection flags; the result comes back in
                // onActivityResult under request code 1001.
                startActivityForResult(
                    Intent(
                        this,
                        LiveVideoChannelListActivity::class.java
                    )
                        .putExtra("videoData", videoData)
                        .putExtra("liveVideoList", ArrayList(htVideoData.values)),
                    1001
                )
            }
        }
        // Handled items still go on to the superclass handler.
        return super.onOptionsItemSelected(item)
    }

    private fun changeLayoutManager() {
        val padding: Int
        // List mode uses one column with no padding; grid mode uses two columns padded by
        // player_grid_margin on every side.
        if (videoMode === VideoMode.LIST) {
            padding = 0
            gridLayoutManager!!.spanCount = 1
            adapter.setIsGrid(false)
        } else {
            padding = resources.getDimension(R.dimen.player_grid_margin).toInt()
            gridLayoutManager!!.spanCount = 2
            adapter.setIsGrid(true)
        }
        rvPlayer.setPadding(padding, padding, padding, padding)
        // Rebinds every item so the adapter's grid flag takes effect on views already on screen.
        adapter.notifyDataSetChanged()
    }
}
