/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained, using the
 * owner as the toast's context.
 */
package com.fenmetec;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio589563 owner;

    TrackInfoFailedRunnable(final Audio589563 theOwner) {
        owner = theOwner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
