package yx.wbr;

/**
 * Stand-in for the WebRTC VideoRenderer (package yx.wbr): not the real library. No frames are
 * rendered; only the Callbacks type the app holds.
 */
public class VideoRenderer {
    /**
     * This is empty here; the real Callbacks declares renderFrame.
     */
    public interface Callbacks {
    }
}
