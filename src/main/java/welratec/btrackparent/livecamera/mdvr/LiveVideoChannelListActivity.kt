/*
 * Lets the user choose camera channels from the list passed in the liveVideoList extra, or shows
 * an empty view when that list is empty. The save menu item and back presses both run through
 * onBackPressed. There, isChannelSaved decides between returning the selection with result code
 * 1001 and leaving without a result.
 */
package welratec.btrackparent.livecamera.mdvr

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.activity_live_streaming_channel.*

import welratec.adapter.LiveVideoChannelListAdapter
import welratec.btrackparent.R
import welratec.extra.Utility
import welratec.model.VideoData
import welratec.widget.BaseActivity

class LiveVideoChannelListActivity : BaseActivity() {

    /**
     * Set only by the save item. Every path that keeps the screen open clears it, so a later back
     * press closes without a result.
     */
    private var isChannelSaved = false
    private var videoData: VideoData? = null
    private var urlList: ArrayList<VideoData> = arrayListOf()
    /**
     * Initialised only for a non-empty list. That is why onBackPressed checks urlList.size before
     * using it.
     */
    private lateinit var channelListAdapter: LiveVideoChannelListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_streaming_channel)
        bindToolBar()
        displayHomeButton()
        Utility.setStatusBarColor(this, R.color.colorLiveStreamBg)
        toolbar.setNavigationIcon(R.drawable.ic_back_blue)
        toolbar.title = getString(R.string.channels)
        toolbar.setNavigationOnClickListener {
            // Cleared first, so the toolbar arrow always discards the selection.
            isChannelSaved = false
            onBackPressed()
        }

        if (intent.extras != null) {
            videoData = intent.getSerializableExtra("videoData") as VideoData
            // The extra must be an ArrayList; its element type is not checked here.
            urlList = intent.getSerializableExtra("liveVideoList") as ArrayList<VideoData>
        }

        no_data_view_white.visibility = View.GONE
        rvChannelList.visibility = View.VISIBLE
        if (urlList.size == 0) {
            no_data_view_white.visibility = View.VISIBLE
            rvChannelList.visibility = View.GONE
        } else {
            initRecyclerView()
        }
    }

    private fun initRecyclerView() {
        rvChannelList.layoutManager = LinearLayoutManager(this)
        channelListAdapter = LiveVideoChannelListAdapter(this, getHelper())
        rvChannelList.adapter = channelListAdapter
        channelListAdapter.addData(urlList)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_live_streaming_filter_save, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection

        if (item.itemId == R.id.menu_channel_filter_save) {
            isChannelSaved = true
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }


    override fun onBackPressed() {
        if (isChannelSaved) {
            if (urlList.size > 0) {
                // getSelectedChannels returns a pair. Its first part decides whether anything is
                // selected. Its second part is what the caller receives as channelList.
                val filterList = channelListAdapter.getSelectedChannels().first
                if (filterList.size == 0) {
                    isChannelSaved = false
                    makeToast(getString(R.string.please_select_channel))
                    return
                }
                val intent = Intent()
                intent.putExtra("channelList", channelListAdapter.getSelectedChannels().second)
                // 1001 is the code the launching screen receives after a successful save.
                setResult(1001, intent)
                finish()
            } else {
                // With no channels there is nothing to save; the next back press leaves.
                isChannelSaved = false
            }
        } else {
            isChannelSaved = false
            // Leaving without setResult gives the launching screen no channel list.
            finish()
        }
    }
}
