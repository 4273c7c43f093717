/*
 * The fallback for Audio589559 when no tags are available. It closes DIALOG_PROGRESS, resets and
 * prepares the track state, keeps only the item's title and description, blanks the other track
 * fields, and shows DIALOG_TRACK_INFO.
 */
package com.fenmetec;

final class Audio589559_ShowTrackInfoRunnable implements Runnable {
    final Audio589559 owner;
    final AudioItem item;
    Audio589559_ShowTrackInfoRunnable(final Audio589559 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void run() {
        owner.removeDialog(Audio589559.DIALOG_PROGRESS);
        owner.resetTrackInfoState();
        owner.prepareTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio589559.DIALOG_TRACK_INFO);
    }
}
