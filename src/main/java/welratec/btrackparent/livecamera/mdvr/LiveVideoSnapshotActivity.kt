/*
 * Shows a vehicle's camera channels as a list and opens a snapshot screen for the channel the user
 * taps. onCreate reads the vehicle's VideoData, id and IMEI from the intent extras.
 * initRecyclerView then fills the adapter from channelList, which builds one entry per channel
 * into urlList the first time it is read. The adapter calls back onChannelClick, which passes the
 * vehicle id, IMEI, chosen entry and channel number on to LiveImageActivity.
 */
package welratec.btrackparent.livecamera.mdvr

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.activity_live_video_snapshot.*

import welratec.adapter.VideoChannelListAdapter
import welratec.btrackparent.R
import welratec.extra.Utility
import welratec.model.VideoData
import welratec.widget.BaseActivity

class LiveVideoSnapshotActivity : BaseActivity(), VideoChannelListAdapter.OnChannelClickListener {

    private lateinit var adapter: VideoChannelListAdapter
    private var vehicleId = 0
    private lateinit var videoData: VideoData
    private var imeiNo = ""
    /**
     * Cache of the generated channel entries. Only the channelList getter fills it, so it stays
     * empty until that getter is read.
     */
    private val urlList = ArrayList<VideoData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_video_snapshot)
        bindToolBar()
        displayHomeButton()
        Utility.setStatusBarColor(this, R.color.colorLiveStreamBg)
        toolbar.setNavigationIcon(R.drawable.ic_back_blue)
        toolbar.title = getString(R.string.snapshot)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        if (intent.extras != null) {
            videoData = intent.getSerializableExtra("videoData") as VideoData
            vehicleId = intent.getIntExtra("vehicleId", 0)
            // The !! throws if the intent has extras but no imeiNo.
            imeiNo = intent.getStringExtra("imeiNo")!!

            initRecyclerView()
        }
    }

    private fun initRecyclerView() {
        rvSnapshotChannelList.layoutManager = LinearLayoutManager(this)
        adapter = VideoChannelListAdapter(this, this)
        rvSnapshotChannelList.adapter = adapter
        // Reading channelList here fills urlList, so the size check below sees the entries that
        // were just built.
        adapter.addData(channelList)

        no_data_view_white.visibility = View.GONE
        rvSnapshotChannelList.visibility = View.VISIBLE
        // If videoData has a totalChannel of zero, urlList stays empty and the no-data view is
        // shown instead of the list.
        if (urlList.size == 0) {
            no_data_view_white.visibility = View.VISIBLE
            rvSnapshotChannelList.visibility = View.GONE
        }

    }

    // One entry per camera channel, numbered from 01
    private val channelList: ArrayList<VideoData>
        get() {
            // Building only when the list is empty stops repeated reads from adding the channels
            // twice. For example, a totalChannel of 3 gives entries 01, 02 and 03, each titled
            // with the channel string and its number.
            if (urlList.size == 0) {
                val totalChannel = videoData.totalChannel
                for (i in 0 until totalChannel) {
                    val channelNum = String.format("%02d", i + 1)
                    val liveVideoItem = VideoData()
                    liveVideoItem.channelNumber = channelNum
                    liveVideoItem.channelTitle = getString(R.string.channel) + " " + channelNum
                    liveVideoItem.storageServer = videoData.storageServer
                    liveVideoItem.cameraTypeName = videoData.cameraTypeName
                    urlList.add(liveVideoItem)
                }
            }
            return urlList
        }


    override fun onChannelClick(liveVideoItem: VideoData, channelNum: String) {
        startActivity(
            Intent(this, LiveImageActivity::class.java)
                .putExtra("vehicleId", vehicleId)
                .putExtra("imeiNo", imeiNo)
                .putExtra("videoData", liveVideoItem)
                .putExtra("channelNumber", channelNum)
        )
    }
}
