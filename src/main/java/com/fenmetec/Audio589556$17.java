package com.fenmetec;

final class Audio589556$17 implements TrackInfoCallback {
    final Audio589556 owner;
    final AudioItem item;
    Audio589556$17(final Audio589556 audio589556, final AudioItem item) {
        owner = audio589556;
        this.item = item;
    }
    @Override
	public final void onTrackInfo(final TrackMetadata metaData) {
		owner.removeDialog(3);
		Audio589556.access$5300(owner);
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
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio589556.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio589556.access$5500(owner);
		owner.showDialog(2);
	}
}
