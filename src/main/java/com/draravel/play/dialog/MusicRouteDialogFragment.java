/*
 * Supplies the Cast controller dialog's content as a CastPlaybackFragment switched out of compact
 * mode, in place of the default controller view.
 */
package com.draravel.play.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.MediaRouteControllerDialogFragment;

import unnamed.BaseFragment;
import unnamed.CastPlaybackFragment;

/**
 * application specific Cast Dialog Fragment.
 */
public class MusicRouteDialogFragment extends MediaRouteControllerDialogFragment {

	@Override
	public BaseFragment onCreateControllerDialog(Context context, @SuppressWarnings("unused") Bundle savedInstanceState) {
		CastPlaybackFragment playbackFragment = new CastPlaybackFragment(context);
		playbackFragment.setCompactMode(false);
		return playbackFragment;
	}
}
