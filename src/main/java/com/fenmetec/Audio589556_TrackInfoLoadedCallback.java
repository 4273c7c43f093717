/*
 * Takes the tags read for one item and shows them in Audio589556's track info dialog. The progress
 * dialog closes and the state is reset first, then the fields are filled, and
 * prepareTrackInfoDialog runs only after they are set, just before DIALOG_TRACK_INFO is shown.
 */
package com.fenmetec;

final class Audio589556_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio589556 owner;
    final AudioItem item;
    Audio589556_TrackInfoLoadedCallback(final Audio589556 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
	public final void onTrackInfo(final TrackMetadata metaData) {
		owner.removeDialog(Audio589556.DIALOG_GET_METADATA);
		owner.resetTrackInfoState();
		// Title and description always come from the item; only artist, album and year come from
		// metadata.
		owner.trackInfoTitle = item.title;
		if (metaData != null) {
			owner.trackInfoArtist = metaData.artist;
			owner.trackInfoAlbum = metaData.album;
			owner.trackInfoYear = metaData.year;
		}
		else {
			// Null metadata leaves these empty, not null.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// This path carries no Shoutcast text, so any left from an earlier stream is cleared.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio589556.DIALOG_TRACK_INFO);
	}
}
