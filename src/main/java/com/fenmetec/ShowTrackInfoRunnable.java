/*
 * Replaces dialog 3 with dialog 2, showing only the track's own title and description; artist,
 * album, year and Shoutcast fields are blanked.
 */
package com.fenmetec;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio589563 owner;
    final AudioItem track;

    ShowTrackInfoRunnable(final Audio589563 theOwner, final AudioItem theTrack) {
        owner = theOwner;
        track = theTrack;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        // Unlike TrackInfoLoadedCallback, this prepares the dialog before the fields are filled
        // in.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.updateTrackInfoFields();
        // The flag is set just before showDialog(2).
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
