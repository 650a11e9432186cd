package com.mivorio.dev27966.app202621;

import java.util.Locale;

/** Track times as a player shows them. */
final class TimeFormat {

    private TimeFormat() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on; 83000 gives "1:23". */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
