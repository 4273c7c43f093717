package com.fenmetec;

/**
 * Takes the tags read for one item and shows them in Audio589559's track info dialog.
 * DIALOG_PROGRESS closes and the state is reset first, then the track fields are filled, and
 * prepareTrackInfoDialog runs only after that.
 */
final class Audio589559_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio589559 owner;
    final AudioItem item;
    Audio589559_TrackInfoLoadedCallback(final Audio589559 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
	public final void onTrackInfo(final TrackMetadata metaData) {
		owner.removeDialog(Audio589559.DIALOG_PROGRESS);
		owner.resetTrackInfoState();
		// Title and description always come from the item; only artist, album and year come from
		// metadata.
		owner.trackTitle = item.title;
		if (metaData != null) {
			owner.trackArtist = metaData.artist;
			owner.trackAlbum = metaData.album;
			owner.trackYear = metaData.year;
		}
		else {
			// Null metadata leaves these empty, not null.
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		// This path carries no Shoutcast text, so any left from an earlier stream is cleared.
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio589559.DIALOG_TRACK_INFO);
	}
}
