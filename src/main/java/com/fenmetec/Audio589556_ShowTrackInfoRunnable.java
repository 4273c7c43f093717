/*
 * The fallback when no tags are available for an item. It closes the DIALOG_GET_METADATA progress
 * dialog, resets and prepares the track info state, fills only the title and description, blanks
 * artist, album, year and Shoutcast text, and shows DIALOG_TRACK_INFO.
 */
package com.fenmetec;

final class Audio589556_ShowTrackInfoRunnable implements Runnable {
    final Audio589556 owner;
    final AudioItem item;
    Audio589556_ShowTrackInfoRunnable(final Audio589556 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void run() {
        owner.removeDialog(Audio589556.DIALOG_GET_METADATA);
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
        owner.showDialog(Audio589556.DIALOG_TRACK_INFO);
    }
}
