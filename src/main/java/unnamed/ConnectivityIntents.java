/*
 * Holds one shared IntentFilter that matches the connectivity-change broadcast action.
 */
package unnamed;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

public interface ConnectivityIntents {

    IntentFilter connectivityFilter = new IntentFilter(
            ConnectivityManager.CONNECTIVITY_ACTION);

}
