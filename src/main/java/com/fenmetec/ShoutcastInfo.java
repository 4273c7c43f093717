/*
 * Holds one reading of a stream's status page, filled by ShoutcastStatusTask.
 */
package com.fenmetec;

/**
 * The status of a Shoutcast stream, as its server's status page gives it. A status other than 0
 * means the stream is online.
 */
class ShoutcastInfo {
    /**
     * Built once with every count and the status at 0, so it reads as offline.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";

    /**
     * Never null: empty when no song is known.
     */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * The one info that stands for no status: the screens compare it by reference.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }
}
