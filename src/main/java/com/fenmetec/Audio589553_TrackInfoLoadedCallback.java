/*
 * Takes the tags read for one item and turns them into the activity's track info dialog. The
 * progress dialog closes and the state is reset before any field is set, title and description
 * always come from the item, and artist, album and year come from the tags.
 */
package com.fenmetec;

/**
 * Fills the track info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audio589553_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio589553 audio;
	final AudioItem item;

	Audio589553_TrackInfoLoadedCallback(Audio589553 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		this.audio.removeDialog(Audio589553.GETTING_TRACK_INFO_DIALOG);
		this.audio.resetTrackInfoState();
		this.audio.trackInfoTitle = this.item.title;
		// Null metadata clears artist, album and year, so values from a previously shown track
		// never leak into this one.
		if (metadata != null) {
			this.audio.trackInfoArtist = metadata.artist;
			this.audio.trackInfoAlbum = metadata.album;
			this.audio.trackInfoYear = metadata.year;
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
		// Unlike the fallback runnable, this path runs prepareTrackInfoDialog after the fields are
		// set rather than before.
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(Audio589553.TRACK_INFO_DIALOG);
	}
}
