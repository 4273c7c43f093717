package com.fenmetec;

/**
 * Forwards Shoutcast info fetched for one item back to the activity.
 */
final class Audio589553_ResultCallback implements CacheStatusTask.ResultListener {
	final Audio589553 audio;
	final AudioItem item;

	Audio589553_ResultCallback(Audio589553 paramAudio589553, AudioItem paramAudioItem) {
		this.audio = paramAudio589553;
		this.item = paramAudioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo paramShoutcastInfo) {
		this.audio.showTrackInfo(this.item, paramShoutcastInfo);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only error codes -3 and -1 store the message in lastBadHtml; other codes are ignored.
		if ((paramInt == -3) || (paramInt == -1))
			this.audio.lastBadHtml = paramString;
	}
}
