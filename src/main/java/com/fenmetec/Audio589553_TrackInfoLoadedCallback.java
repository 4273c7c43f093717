package com.fenmetec;

/**
 * Fills the track info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audio589553_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio589553 audio;
	final AudioItem item;

	Audio589553_TrackInfoLoadedCallback(Audio589553 paramAudio589553, AudioItem paramAudioItem) {
		this.audio = paramAudio589553;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata paramTrackMetadata) {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfoState();
		this.audio.trackInfoTitle = this.item.title;
		// Null metadata clears artist, album and year, so values from a previously shown track
		// never leak into this one.
		if (paramTrackMetadata != null) {
			this.audio.trackInfoArtist = paramTrackMetadata.artist;
			this.audio.trackInfoAlbum = paramTrackMetadata.album;
			this.audio.trackInfoYear = paramTrackMetadata.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// The Shoutcast field is always blank on this path.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoFields();
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
