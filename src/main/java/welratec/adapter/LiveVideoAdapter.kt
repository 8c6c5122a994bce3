/*
 * Shows one live-stream player per selected video row, in a grid or list layout, and tracks the
 * NodePlayer instances it creates in readyPlayerList so the host can start, stop or release them
 * together. addData filters the rows and clears that list. Binding then either points a holder's
 * existing tracked player at the new row's URL or creates a player through initializePlayer until
 * the list holds one per row. Player events toggle the row's loading indicator, and an
 * end-of-stream event drops that player from the list. setIsGrid affects only rows bound after it
 * is called.
 */
package welratec.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import cn.nodemedia.NodePlayer
import cn.nodemedia.NodePlayerView
import welratec.btrackparent.R
import welratec.extra.Constants
import welratec.extra.Utility
import welratec.model.VideoData

class LiveVideoAdapter(
    val context: Context,
    private val onFullScreenClickListener: OnFullScreenListener
) : RecyclerView.Adapter<LiveVideoAdapter.ViewHolder>() {

    private var videoItems = arrayListOf<VideoData>()
    /**
     * Players created here and still tracked; comparing its size with itemCount decides whether
     * binding may create another player.
     */
    private var readyPlayerList = arrayListOf<NodePlayer>()
    private var isGrid = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LiveVideoAdapter.ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.lay_player_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return videoItems.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        viewHolder.playerView.setUIViewContentMode(NodePlayerView.UIViewContentMode.ScaleToFill)
        if (isGrid) {
            val p = viewHolder.playerView.layoutParams as ConstraintLayout.LayoutParams
            val margin = context.resources.getDimension(R.dimen.player_grid_margin).toInt()
            p.setMargins(margin, margin, margin, margin)
            viewHolder.playerView.layoutParams = p
        } else {
            val p = viewHolder.playerView.layoutParams as ConstraintLayout.LayoutParams
            val margin = context.resources.getDimension(R.dimen.player_list_margin).toInt()
            // In list mode only the first row gets a top margin, so later rows are spaced by the
            // bottom margin of the row above; with a margin of 8, rows 0 and 1 sit 8 apart rather
            // than 16.
            if (position != 0)
                p.setMargins(margin, 0, margin, margin)
            else
                p.setMargins(margin, margin, margin, margin)
            viewHolder.playerView.layoutParams = p
        }

        // Every tracked player is stopped before the listener gets the row's position and data, so
        // list players are not left running when full screen opens.
        viewHolder.viewFullScreen.setOnClickListener {
            stopPlayers()
            onFullScreenClickListener.onEnterFullScreen(position, videoItems[position])
        }

        // A holder recycled with its player still live switches that player to this row's stream.
        val player = viewHolder.player
        if (player != null && player in readyPlayerList) {
            player.stop()
            player.setInputUrl(videoItems[position].videoUrl)
            player.start()
        } else if (readyPlayerList.size != itemCount)
            initializePlayer(viewHolder)
    }

    private fun initializePlayer(holder: ViewHolder) {
        // adapterPosition is negative when the holder is not bound to a row, and no player is
        // created then.
        if (holder.adapterPosition >= 0) {
            val player = Utility.loadPlayer(
                context,
                holder.playerView,
                videoItems[holder.adapterPosition].videoUrl,
                false
            )
            // When the list is full the player is still attached to the holder but not tracked, so
            // the start, stop and release methods do not reach it.
            if (readyPlayerList.size != itemCount)
                readyPlayerList.add(player)
            holder.player = player
            player.setNodePlayerDelegate { nodePlayer, event, msg ->
                Log.d("NodePlayer", "Event: $event Message: $msg")
                // 1101 shows the loading indicator, 1102 hides it, 1103 hides it and releases the player
                when (event) {
                    Constants.PlayerBuffering -> {
                        holder.playerView.post { holder.loading.visibility = View.VISIBLE }
                    }
                    Constants.PlayerReady -> {
                        holder.playerView.post {
                            holder.loading.visibility = View.GONE
                            holder.playerView
                                .setUIViewContentMode(NodePlayerView.UIViewContentMode.ScaleToFill)
                        }
                    }
                    Constants.PlayerEOF -> {
                        holder.playerView.post {
                            holder.loading.visibility = View.GONE
                            nodePlayer.stop()
                            nodePlayer.release()
                            // Removing the player brings the list size below itemCount, which lets
                            // a later bind create a replacement.
                            readyPlayerList.remove(nodePlayer)
                        }
                    }
                }
            }
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var playerView: NodePlayerView = itemView.findViewById(R.id.playerView)
        var loading: ProgressBar = itemView.findViewById(R.id.loadingNodePlayer)
        var viewFullScreen: View = itemView.findViewById(R.id.viewFullScreen)
        var player: NodePlayer? = null
    }

    /**
     * Releases every tracked player but leaves them in the list; only addData clears it.
     */
    fun releasePlayers() {
        for (player in readyPlayerList)
            player.release()
    }

    fun startPlayers() {
        for (player in readyPlayerList)
            player.start()
    }

    fun stopPlayers() {
        for (player in readyPlayerList)
            player.stop()
    }

    /**
     * Removes unselected rows from the caller's own list, going from the end so removals do not
     * shift indexes still to be visited. Clearing readyPlayerList drops earlier players without
     * stopping or releasing them.
     */
    fun addData(videoList: ArrayList<VideoData>) {
        videoItems = arrayListOf()
        readyPlayerList.clear()
        for (i in videoList.size - 1 downTo 0) {
            if (!videoList[i].isSelected)
                videoList.removeAt(i)
        }
        videoItems = videoList
        notifyDataSetChanged()
    }

    fun setIsGrid(isGrid: Boolean) {
        this.isGrid = isGrid
    }

    interface OnFullScreenListener {
        fun onEnterFullScreen(position: Int, videoData: VideoData)
    }
}
