/*
 * Runs when a track info request fails and leaves no dialog open; the message comes from the
 * string resource unable_to_get_track_info.
 */
package com.fenmetec;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio589553_TrackInfoFailedRunnable implements Runnable {
	final Audio589553 audio;

	Audio589553_TrackInfoFailedRunnable(Audio589553 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio589553.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
