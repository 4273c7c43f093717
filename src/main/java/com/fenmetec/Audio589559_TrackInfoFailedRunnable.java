/*
 * The failure path of a track info request for Audio589559: no info dialog is shown, only a long
 * toast with unable_to_get_track_info.
 */
package com.fenmetec;

import android.widget.Toast;

final class Audio589559_TrackInfoFailedRunnable implements Runnable {
	final Audio589559 owner;
	Audio589559_TrackInfoFailedRunnable(final Audio589559 owner) {
		this.owner = owner;
	}
    @Override
	public final void run() {
		// Closes the progress dialog before the long failure toast.
		owner.removeDialog(Audio589559.DIALOG_PROGRESS);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
