// Stand-in for cn.nodemedia.NodePlayer (NodeMediaClient library, not served by any registry):
// a live-stream player. This stand-in opens no stream; it keeps its settings and play state and
// reports to its delegate, on the main thread, the buffering (1101) and buffer-full/playing (1102)
// events a real player sends after start().
package cn.nodemedia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NodePlayer {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private NodePlayerView playerView;
    private NodePlayerDelegate delegate;
    private String inputUrl;
    private boolean audioEnable = true;
    private int bufferTime;
    private int maxBufferTime;
    private boolean playing;

    public NodePlayer(Context context) {
        this.context = context;
    }

    public void setPlayerView(NodePlayerView view) {
        playerView = view;
    }

    public void setNodePlayerDelegate(NodePlayerDelegate delegate) {
        this.delegate = delegate;
    }

    public void setInputUrl(String url) {
        inputUrl = url;
    }

    public void setAudioEnable(boolean enable) {
        audioEnable = enable;
    }

    public void setBufferTime(int ms) {
        bufferTime = ms;
    }

    public void setMaxBufferTime(int ms) {
        maxBufferTime = ms;
    }

    public boolean isPlaying() {
        return playing;
    }

    public int start() {
        if (inputUrl == null) {
            return -1;
        }
        playing = true;
        postEvent(1101, "NetStream.Buffer.Buffering");
        postEvent(1102, "NetStream.Buffer.Full");
        return 0;
    }

    public int stop() {
        playing = false;
        mainHandler.removeCallbacksAndMessages(null);
        return 0;
    }

    public void release() {
        stop();
        delegate = null;
        playerView = null;
    }

    private void postEvent(final int event, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                NodePlayerDelegate d = delegate;
                if (playing && d != null) {
                    d.onEventCallback(NodePlayer.this, event, msg);
                }
            }
        });
    }
}
