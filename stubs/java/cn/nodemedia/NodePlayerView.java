// Stand-in for cn.nodemedia.NodePlayerView (NodeMediaClient library, not served by any registry):
// the view a NodePlayer renders into. This stand-in decodes no video; it is an empty black area.
package cn.nodemedia;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NodePlayerView extends FrameLayout {

    /** How the video is fitted into the view. */
    public enum UIViewContentMode {
        ScaleToFill,
        ScaleAspectFit
    }

    private UIViewContentMode contentMode = UIViewContentMode.ScaleToFill;

    public NodePlayerView(Context context) {
        this(context, null);
    }

    public NodePlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NodePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
    }

    public void setUIViewContentMode(UIViewContentMode mode) {
        contentMode = mode;
    }
}
