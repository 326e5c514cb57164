package unnamed;

import android.support.v7.app.MediaRouteControllerDialogFragment;

/**
 * Stand-in for mediarouter-v7's MediaRouteDialogFactory (mediarouter-v7 is not served): makes the
 * controller dialog fragment that the cast button shows while a device is connected.
 * createDialogFragment is the library's onCreateControllerDialogFragment.
 */
public class BaseRouteProvider {

    public MediaRouteControllerDialogFragment createDialogFragment() {
        return new MediaRouteControllerDialogFragment();
    }
}
