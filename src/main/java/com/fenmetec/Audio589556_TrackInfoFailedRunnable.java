/*
 * The failure path of a track info request for Audio589556: no info dialog is shown, only a long
 * toast with unable_to_get_track_info.
 */
package com.fenmetec;

import android.widget.Toast;

final class Audio589556_TrackInfoFailedRunnable implements Runnable {
	final Audio589556 owner;
	Audio589556_TrackInfoFailedRunnable(final Audio589556 owner) {
		this.owner = owner;
	}
    @Override
	public final void run() {
		// Closes the progress dialog before the long failure toast.
		owner.removeDialog(Audio589556.DIALOG_GET_METADATA);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
