package com.mivorio.dev27966.app202621;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches the listener stats of a live stream from its server's /7.html page. */
class RemoteTrackInfoTask extends LoadTask<String> {

    RemoteTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    Object load(String streamUrl) throws Exception {
        URL stream = new URL(streamUrl);
        HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
        // Stats servers answer a browser with the page, and anything else with the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1 && page.size() < 65536)
                page.write(buffer, 0, read);
            return ListenerStats.parse(page.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
