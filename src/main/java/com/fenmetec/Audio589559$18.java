package com.fenmetec;

final class Audio589559$18 implements Runnable {
    final Audio589559 owner;
    final AudioItem item;
    Audio589559$18(final Audio589559 audio589556, final AudioItem item) {
        owner = audio589556;
        this.item = item;
    }

	@Override
	public final void run() {
        owner.removeDialog(3);
        Audio589559.access$5300(owner);
        Audio589559.access$5500(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio589559.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
