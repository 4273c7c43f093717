/*
 * Binds one AudioItem to a Shoutcast status request, so that the result reaches the activity's
 * showTrackInfo together with the track it was requested for.
 */
package com.fenmetec;

/**
 * Forwards Shoutcast info fetched for one item back to the activity.
 */
final class Audio589553_ResultCallback implements ShoutcastStatusTask.ResultListener {
	/**
	 * The activity whose showTrackInfo and lastBadHtml this callback uses.
	 */
	final Audio589553 audio;
	final AudioItem item;

	Audio589553_ResultCallback(Audio589553 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		this.audio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only error codes -3 and -1 store the URL in lastBadHtml; other codes are ignored.
		if ((code == -3) || (code == -1))
			this.audio.lastBadHtml = url;
	}
}
