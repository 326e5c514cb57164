package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import unnamed.BaseFragment;

/**
 * Stand-in for mediarouter-v7's MediaRouteControllerDialogFragment (mediarouter-v7 is not served):
 * the dialog fragment that holds the route controller dialog, BaseFragment
 * (= MediaRouteControllerDialog).
 */
public class MediaRouteControllerDialogFragment extends DialogFragment {

    public BaseFragment onCreateControllerDialog(Context context, Bundle savedInstanceState) {
        return new BaseFragment(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return onCreateControllerDialog(getContext(), savedInstanceState);
    }
}
