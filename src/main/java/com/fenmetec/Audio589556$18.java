package com.fenmetec;

final class Audio589556$18 implements Runnable {
    final Audio589556 owner;
    final AudioItem item;
    Audio589556$18(final Audio589556 audio589556, final AudioItem item) {
        owner = audio589556;
        this.item = item;
    }

	@Override
	public final void run() {
        owner.removeDialog(3);
        Audio589556.access$5300(owner);
        Audio589556.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio589556.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
