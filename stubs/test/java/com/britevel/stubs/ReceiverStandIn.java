/*
 * Stand-in for the presentation receiver (a device): a small TLS WebSocket server on this machine
 * that speaks the plain JSON protocol of ShadowSenderManager, the engine stand-in. It checks the
 * login code, sends its features once the sender has joined, acknowledges streams and control
 * states, plays a video stream's URL (fetches it and reports its first position), stores received
 * files and APKs in a folder, answers remote view and control with its screen size, records every
 * message it gets, and lets a test send its own events.
 */
package com.britevel.stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class ReceiverStandIn extends WebSocketServer {
    public static final String HOSTNAME = "Receiver Stand-in";

    private final String mLoginCode;
    private final String mFeatures;
    private final File mStoreDir;
    private final List<JSONObject> mReceived = new CopyOnWriteArrayList<>();
    private final CountDownLatch mStarted = new CountDownLatch(1);
    private volatile WebSocket mSender;
    private volatile boolean mJoined = false;
    private volatile String mVideoUrl;
    /** Whether the receiver plays the video URLs it is handed; a test may report playback itself. */
    public volatile boolean videoPlayer = true;
    public volatile int screenWidth = 1920;
    public volatile int screenHeight = 1080;

    /**
     * @param loginCode the 4-digit code the sender must give, or null for none
     * @param features  the id to value JSON map the receiver reports after a join
     */
    public ReceiverStandIn(int port, String loginCode, String features, File storeDir) {
        super(new InetSocketAddress("127.0.0.1", port));
        mLoginCode = loginCode;
        mFeatures = features;
        mStoreDir = storeDir;
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("127.0.0.1")
                .addSubjectAlternativeName("localhost")
                .build();
        HandshakeCertificates certificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate)
                .build();
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(certificates.sslContext()));
        setReuseAddr(true);
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the server and waits until it listens. */
    public ReceiverStandIn startAndWait() throws InterruptedException {
        start();
        mStarted.await(10, TimeUnit.SECONDS);
        return this;
    }

    public File getStoreDir() {
        return mStoreDir;
    }

    public boolean isConnected() {
        return mSender != null;
    }

    /** Every message the sender sent, oldest first. */
    public List<JSONObject> getReceived() {
        return mReceived;
    }

    /** The last message of the given type, or null. */
    public JSONObject last(String type) {
        for (int i = mReceived.size() - 1; i >= 0; i--) {
            if (mReceived.get(i).optString("type").equals(type)) {
                return mReceived.get(i);
            }
        }
        return null;
    }

    /** Sends a message of the receiver's own, such as a role change or a lock. */
    public void send(JSONObject message) {
        WebSocket sender = mSender;
        if (sender != null) {
            sender.send(message.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public void send(String type, Object... keyValues) {
        try {
            JSONObject message = new JSONObject().put("type", type);
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                message.put((String) keyValues[i], keyValues[i + 1]);
            }
            send(message);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void onStart() {
        mStarted.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        mSender = conn;
        mJoined = false;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        if (conn == mSender) {
            mSender = null;
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        handle(message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        byte[] data = new byte[message.remaining()];
        message.get(data);
        handle(new String(data, StandardCharsets.UTF_8));
    }

    private void handle(String text) {
        try {
            JSONObject message = new JSONObject(text);
            mReceived.add(message);
            answer(message);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    private void answer(JSONObject message) throws JSONException, IOException {
        switch (message.getString("type")) {
            case "hello":
                send("connectResult", "ok", true, "hostname", HOSTNAME);
                if (mLoginCode == null) {
                    mJoined = true;
                    send("authResult", "result", 0);
                } else {
                    send("passwordRequire", "length", mLoginCode.length());
                }
                break;
            case "login":
                mJoined = mLoginCode != null && mLoginCode.equals(message.optString("code"));
                send("authResult", "result", mJoined ? 0 : 1);
                break;
            case "syncConfig":
                if (mJoined) {
                    send("config", "features", mFeatures);
                }
                break;
            case "startStream":
                send("streamStartResult", "ok", mJoined);
                if (message.getInt("kind") == 9 && mVideoUrl != null && videoPlayer) {
                    playVideo(mVideoUrl);
                }
                break;
            case "videoUrl":
                mVideoUrl = message.getString("url");
                break;
            case "stopStream":
                send("streamStopResult", "ok", true);
                break;
            case "controlStream":
                int state = message.getInt("state");
                if (state >= 0) {
                    send("streamState", "state", state, "reason", 2, "value", message.optString("cmd"));
                }
                break;
            case "files":
                JSONArray names = message.getJSONArray("names");
                JSONArray data = message.getJSONArray("data");
                for (int i = 0; i < names.length(); i++) {
                    store(names.getString(i), data.getString(i));
                    send("filesProgress", "progress", (i + 1) * 100 / names.length());
                }
                send("filesDone");
                break;
            case "installApk":
                store(message.getString("name"), message.getString("data"));
                send("filesDone");
                break;
            case "startRemoteView":
                send("remoteStreamStartResult", "ok", mJoined, "width", screenWidth, "height", screenHeight);
                break;
            case "startRemoteControl":
                send("remoteControlSetup", "result", 0, "role", 0, "width", screenWidth, "height", screenHeight);
                break;
            default:
                // Input events, sender info and stop requests are only recorded.
                break;
        }
    }

    /**
     * The player, on its own thread: fetches the start of the video and reports its first position
     * (state 8, seek), or -1 when the fetch fails.
     */
    private void playVideo(String url) {
        new Thread(() -> {
            String position = "-1";
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty("Range", "bytes=0-");
                try (InputStream in = connection.getInputStream()) {
                    if (in.read() >= 0) {
                        position = "0";
                    }
                }
            } catch (IOException e) {
                System.out.println("Receiver stand-in: video fetch failed: " + e);
            }
            send("streamState", "state", 8, "reason", 2, "value", position);
        }, "receiver video player").start();
    }

    private void store(String name, String base64) throws IOException {
        mStoreDir.mkdirs();
        Files.write(new File(mStoreDir, new File(name).getName()).toPath(), Base64.getDecoder().decode(base64));
    }
}
