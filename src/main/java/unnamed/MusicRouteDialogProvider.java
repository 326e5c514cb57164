/*
 * Route provider whose controller dialog is the app's own music route dialog fragment.
 */
package unnamed;

import android.support.v7.app.MediaRouteControllerDialogFragment;

import com.draravel.play.dialog.MusicRouteDialogFragment;

public class MusicRouteDialogProvider extends BaseRouteProvider {

    @Override
    public MediaRouteControllerDialogFragment createDialogFragment() {
        return new MusicRouteDialogFragment();
    }
}
