// Stand-in for cn.nodemedia.NodePlayerDelegate (NodeMediaClient library, not served by any registry).
package cn.nodemedia;

/** Receives a player's event codes and messages. */
public interface NodePlayerDelegate {
    void onEventCallback(NodePlayer player, int event, String msg);
}
