package com.fenmetec;

/**
 * Fallback that shows track info with only the item's title and description.
 */
final class Audio589553$18 implements Runnable {
	final Audio589553 audio;
	final AudioItem item;

	Audio589553$18(Audio589553 paramAudio589553, AudioItem paramAudioItem) {
		this.audio = paramAudio589553;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio589553.access$5300(this.audio);
		Audio589553.access$5500(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		// Metadata fields are cleared so nothing from an earlier track remains.
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio589553.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
