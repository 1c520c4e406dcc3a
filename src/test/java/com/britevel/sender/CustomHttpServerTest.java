package com.britevel.sender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.britevel.stubs.ReceiverStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The video server's answers, asked over loopback as a receiver asks for the video URL.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomHttpServerTest {
    private int mPort;

    private HttpURLConnection get(String path, String header, String value) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + mPort + path).openConnection();
        // With caches off, every request reaches the server, so the 304 comes from the server
        // itself.
        connection.setUseCaches(false);
        if (header != null) {
            connection.setRequestProperty(header, value);
        }
        return connection;
    }

    private static byte[] body(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void servesFilesUnderItsRootWholeOrInRanges() throws Exception {
        File dir = Files.createTempDirectory("server").toFile();
        File root = new File(dir, "root");
        new File(root, "Movies").mkdirs();
        byte[] video = new byte[1000];
        for (int i = 0; i < video.length; i++) {
            // Each byte is its index mod 256, so every slice is known by its offset, e.g. byte 300
            // is 44.
            video[i] = (byte) i;
        }
        Files.write(new File(root, "Movies/clip.mp4").toPath(), video);
        // This file lies beside the root, outside it, for the 403 check below.
        Files.write(new File(dir, "secret.txt").toPath(), new byte[]{1});
        mPort = ReceiverStandIn.freePort();
        CustomHttpServer server = new CustomHttpServer(mPort, root.getAbsolutePath());
        server.start();
        try {
            HttpURLConnection full = get("/Movies/clip.mp4", null, null);
            assertEquals(200, full.getResponseCode());
            assertArrayEquals(video, body(full));
            String eTag = full.getHeaderField("ETag");

            HttpURLConnection range = get("/Movies/clip.mp4", "Range", "bytes=100-199");
            assertEquals(206, range.getResponseCode());
            // Both ends are inclusive: 100-199 is 100 bytes, reported as "start-end/total".
            assertEquals("bytes 100-199/1000", range.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(video, 100, 200), body(range));
            HttpURLConnection openEnd = get("/Movies/clip.mp4", "Range", "bytes=900-");
            assertEquals("bytes 900-999/1000", openEnd.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(video, 900, 1000), body(openEnd));
            // An end past the file is served up to the last byte.
            HttpURLConnection pastEnd = get("/Movies/clip.mp4", "Range", "bytes=900-1999");
            assertEquals("bytes 900-999/1000", pastEnd.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(video, 900, 1000), body(pastEnd));
            // A start at 1000 equals the length, so there is no byte to send.
            assertEquals(416, get("/Movies/clip.mp4", "Range", "bytes=1000-").getResponseCode());

            // The ETag from the full response, sent back in If-None-Match, gives 304.
            assertEquals(304, get("/Movies/clip.mp4", "If-None-Match", eTag).getResponseCode());
            assertEquals(403, get("/../secret.txt", null, null).getResponseCode());
            assertEquals(404, get("/Movies/missing.mp4", null, null).getResponseCode());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }
}
