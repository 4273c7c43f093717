package com.fenmetec;

final class Audio589556_ShowTrackInfoRunnable implements Runnable {
    final Audio589556 owner;
    final AudioItem item;
    Audio589556_ShowTrackInfoRunnable(final Audio589556 audio589556, final AudioItem item) {
        owner = audio589556;
        this.item = item;
    }

	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
