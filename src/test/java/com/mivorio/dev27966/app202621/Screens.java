package com.mivorio.dev27966.app202621;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Test helper for the screens. */
final class Screens {

    /**
     * The media server that the live stream and remote playlist settings name, serving stats, a
     * stream and a playlist of two remote files.
     */
    static MediaServerStandIn mediaServer() throws IOException {
        String m3u = "#EXTM3U\n#EXTINF:2,Remote one\n/files/one.wav\n#EXTINF:2,Remote two\n/files/two.wav\n";
        return new MediaServerStandIn(8765)
                .setStats(12, 1, 40, 100, 30, 128, "Now, on air")
                .serve("/playlist.m3u", "audio/x-mpegurl", m3u.getBytes(StandardCharsets.UTF_8))
                .serve("/stream", "audio/mpeg", new byte[1024])
                .serve("/files/one.wav", "audio/wav", new byte[512])
                .serve("/files/two.wav", "audio/wav", new byte[512]);
    }

    /** The title shown in a row of the list, after laying the list out. */
    static String rowTitle(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return ((TextView) holder.itemView.findViewById(R.id.title)).getText().toString();
    }
}
