/*
 * Callback that receives the new Configuration when a configuration change is reported.
 */
package unnamed;

import android.content.res.Configuration;

public interface ConfigurationListener {

    void onConfigurationChanged(Configuration configuration);

}
