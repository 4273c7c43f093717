package com.fenmetec;

final class Audio589559$17 implements TrackInfoCallback {
    final Audio589559 owner;
    final AudioItem item;
    Audio589559$17(final Audio589559 audio589556, final AudioItem item) {
        owner = audio589556;
        this.item = item;
    }
    @Override
	public final void onTrackInfo(final TrackMetadata metaData) {
		owner.removeDialog(3);
		Audio589559.access$5300(owner);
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
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio589559.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio589559.access$5500(owner);
		owner.showDialog(2);
	}
}
