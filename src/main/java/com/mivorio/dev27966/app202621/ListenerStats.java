package com.mivorio.dev27966.app202621;

import java.io.IOException;

/**
 * The listener stats of a live stream, as its server's /7.html page gives them: current
 * listeners, status (1 online), peak, max, unique listeners, bitrate and the song title.
 */
public class ListenerStats {

    private static final ListenerStats NONE = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    ListenerStats(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** No stats. */
    public static ListenerStats none() {
        return NONE;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** Reads the comma-separated fields of a stats page's body; the song title may hold commas. */
    static ListenerStats parse(String page) throws IOException {
        String body = page.replaceAll("(?is).*<body>|</body>.*", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7)
            throw new IOException("Not a stats page: " + body);
        try {
            return new ListenerStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            throw new IOException("Not a stats page: " + body, e);
        }
    }
}
