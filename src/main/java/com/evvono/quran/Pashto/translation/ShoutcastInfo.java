/*
 * Holds the numbers from a stream server's status page, built only by parse. One shared all-zero
 * instance stands for "no status", and its song title is "".
 */
package com.evvono.quran.Pashto.translation;

/**
 * What a stream server's status page tells: status (0 offline), listener counts, bitrate and the
 * current song.
 */
public final class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The one instance that stands for "no status"; compared by identity.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a Shoutcast status page (7.html): its body is "current listeners, status, peak
     * listeners, max listeners, unique listeners, bitrate, song title". Null when the page is not
     * one.
     */
    static ShoutcastInfo parse(String page) {
        // Tags are stripped and the rest is split into at most seven fields, so commas inside the
        // title survive. For example, "3,1,10,100,8,128,Song, Part 2" gives 3 current, status 1,
        // peak 10, max 100, 8 unique, bitrate 128 and title "Song, Part 2".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Exactly six fields leave the title empty.
        info.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return info;
    }
}
