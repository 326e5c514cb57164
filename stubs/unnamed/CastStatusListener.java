package unnamed;

import com.google.android.gms.cast.ApplicationMetadata;

/**
 * Stand-in for the Cast Companion Library's VideoCastConsumerImpl (the library is not served):
 * the callbacks CastPlayer makes on the main thread, each doing nothing unless overridden.
 */
public abstract class CastStatusListener {

    /** The receiver application was launched on the chosen device. */
    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
    }

    /** The receiver application stopped; the device is still connected during this call. */
    public void onApplicationDisconnected() {
    }

    /** The device was disconnected. */
    public void onDisconnected() {
    }

    /** The receiver's media changed (CCL onRemoteMediaPlayerMetadataUpdated). */
    public void onMetadataUpdated() {
    }

    /** The receiver's player state or position changed (CCL onRemoteMediaPlayerStatusUpdated). */
    public void onStatusUpdated() {
    }
}
