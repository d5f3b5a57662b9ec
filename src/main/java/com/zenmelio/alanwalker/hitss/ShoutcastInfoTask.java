/*
 * Derives the server's /7.html status page from a stream URL and fetches it in doInBackground with
 * a browser user agent and fixed timeouts. The body goes to parse, which strips tags and maps
 * seven comma-separated values onto a TrackDetails. doInBackground returns Object, so
 * onPostExecute casts the result back before giving it to the listener on the main thread. Every
 * failure, from a bad URL to a non-200 reply or an unparsable figure, ends in the shared
 * TrackDetails.empty().
 */
package com.zenmelio.alanwalker.hitss;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast server's figures for a live stream URL from the server's /7.html page, in the
 * background.
 */
public class ShoutcastInfoTask extends PendingTask<String> {
    /**
     * Applied both to connecting and to each read, so a silent server makes the task give up
     * instead of hanging.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Receives the server's figures on the main thread.
     */
    public interface Listener {
        /**
         * details is TrackDetails.empty() when the page can't be read or parsed.
         */
        void onTrackDetails(TrackDetails details);
    }

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // Only the first URL is used; calling with none throws ArrayIndexOutOfBoundsException,
            // which the RuntimeException catch turns into empty details.
            URL streamUrl = new URL(urls[0]);
            // Protocol, host and port are kept and only the path is replaced, so a stream on port
            // 8000 at /stream maps to /7.html on port 8000; a URL without a port passes -1 and
            // keeps the default port.
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server sends its status page, not the stream, only to a browser agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackDetails.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares.
            return parse(body.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return TrackDetails.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The page body, with its HTML tags stripped, is comma-separated: current listeners, stream
     * status, peak, max, unique listeners, bitrate, song title. The song title may hold commas
     * itself. Fewer than seven values, or a figure that is not a number, give TrackDetails.empty().
     */
    static TrackDetails parse(String html) {
        // The split limit of 7 keeps commas after the sixth inside the title:
        // "<body>5,1,10,100,4,128,A, B</body>" gives 5, 1, 10, 100, 4, 128 and "A, B".
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return TrackDetails.empty();
        }
        try {
            return new TrackDetails(
                    Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()),
                    values[6].trim());
        } catch (NumberFormatException e) {
            return TrackDetails.empty();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // doInBackground only ever returns a TrackDetails, so this cast holds.
        listener.onTrackDetails((TrackDetails) result);
    }
}
