/*
 * Streams one HTTP response body into a file. A status outside 2xx or a rejected MIME type raises
 * IOException; the body is copied in buffer-sized chunks and the callback sees the running total
 * after each one and can stop the copy. An IOException or a stop deletes the partial file, and the
 * connection is always disconnected.
 */
package com.mivorio.dev27966.app202621;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP, reporting progress after each filled buffer.
 */
final class FileFetcher {

    interface ProgressCallback {
        int getBufferSize();
        /** @return true to stop the fetch */
        boolean reportProgress(long progressBytes);
        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * @return true when the whole body was written, false when the callback stopped it (the
     *         partial file is deleted then)
     */
    static boolean fetch(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // Integer division keeps 200 to 299: 206 passes, 304 fails.
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off, so "audio/mpeg; charset=x" compares as "audio/mpeg",
                // ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes)
                    if (mimeType.equalsIgnoreCase(unacceptable))
                        throw new IOException("Unacceptable content type: " + mimeType);
            }
            // An unknown length (-1) is reported as 0.
            callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0L));
            byte[] buffer = new byte[callback.getBufferSize()];
            long progress = 0L;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int filled;
                do {
                    filled = 0;
                    int read;
                    // The inner loop fills the buffer unless the stream ends, so a short chunk
                    // ends the outer loop. Example: 8192-byte buffer, 20000-byte body: chunks
                    // 8192, 8192, 3616, reported as 8192, 16384, 20000. A body of exactly 16384
                    // bytes adds an empty third chunk, reported as 16384 again.
                    while (filled < buffer.length && (read = in.read(buffer, filled, buffer.length - filled)) != -1)
                        filled += read;
                    out.write(buffer, 0, filled);
                    progress += filled;
                    stopped = callback.reportProgress(progress);
                } while (filled == buffer.length && !stopped);
            }
            if (stopped)
                file.delete();
            return !stopped;
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
    }
}
