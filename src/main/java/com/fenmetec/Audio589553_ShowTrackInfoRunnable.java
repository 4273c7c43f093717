/*
 * Works the activity's dialogs in a fixed order: the progress dialog is removed, track state is
 * reset and the info dialog prepared, the fields are filled, then showingTrackInfo is set and the
 * info dialog is shown.
 */
package com.fenmetec;

/**
 * Fallback that shows track info with only the item's title and description.
 */
final class Audio589553_ShowTrackInfoRunnable implements Runnable {
	final Audio589553 audio;
	final AudioItem item;

	Audio589553_ShowTrackInfoRunnable(Audio589553 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio589553.GETTING_TRACK_INFO_DIALOG);
		this.audio.resetTrackInfoState();
		this.audio.prepareTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		// Metadata fields are cleared so nothing from an earlier track remains.
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// Called after all six values are assigned, so it sees the finished set.
		this.audio.updateTrackInfoFields();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio589553.TRACK_INFO_DIALOG);
	}
}
