/*
 * Stand-in for the update server behind OtaPackageQuery's fixed https URL: a small server on this
 * machine, built from a folder of APK files named <packageName>-<version>.apk. It answers
 * GET /api/OTA/LatestOTAByProduct/<id> with the LatestOTAByProduct JSON for those files (MD5s computed
 * at start), an unknown id with "productId not Found", serves the files under /files/ with Range
 * support, and answers 404 to anything else. The fixed URL is pointed at it by JVM settings while it
 * runs: it is the JVM's HTTPS proxy (https.proxyHost/https.proxyPort) and answers a CONNECT with TLS
 * under a certificate for the asked host, issued by a root made at start that the JVM's trust store
 * (javax.net.ssl.trustStore) then holds.
 */
package com.britevel.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLSocket;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * The update server, on a free port of this machine.
 */
public class UpdateServerStandIn {
    private static final String LATEST_PATH = "/api/OTA/LatestOTAByProduct/";
    private static final String FILES_PATH = "/files/";
    private static final String[] PROPERTIES = {"https.proxyHost", "https.proxyPort",
            "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};

    private final String mProductId;
    private final File mFolder;
    private final JSONArray mSoftwares = new JSONArray();
    private final HeldCertificate mRoot = new HeldCertificate.Builder().certificateAuthority(0).build();
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private final Map<String, String> mSavedProperties = new HashMap<>();
    private ServerSocket mServerSocket;

    /**
     * @param productId the one product id the server knows
     * @param folder    the APK files, named packageName-version.apk
     */
    public UpdateServerStandIn(String productId, File folder) throws IOException, GeneralSecurityException, JSONException {
        mProductId = productId;
        mFolder = folder;
        for (File file : folder.listFiles((dir, name) -> name.endsWith(".apk"))) {
            String name = file.getName();
            byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            int dash = name.indexOf('-');
            mSoftwares.put(new JSONObject()
                    .put("packageName", name.substring(0, dash))
                    .put("name", name)
                    .put("version", name.substring(dash + 1, name.length() - 4))
                    .put("packageSize", file.length())
                    .put("checksum", String.format("%032x", new BigInteger(1, md5)))
                    .put("uri", FILES_PATH + name));
        }
    }

    /** Listens, and points the JVM's HTTPS proxy and trust store at this server. */
    public UpdateServerStandIn start() throws IOException, GeneralSecurityException {
        mServerSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        File trustStore = File.createTempFile("update-server", ".p12");
        trustStore.deleteOnExit();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setCertificateEntry("update-server", mRoot.certificate());
        try (OutputStream out = new FileOutputStream(trustStore)) {
            keyStore.store(out, "changeit".toCharArray());
        }
        String[] values = {"localhost", String.valueOf(mServerSocket.getLocalPort()), trustStore.getPath(),
                "changeit", "PKCS12"};
        for (int i = 0; i < PROPERTIES.length; i++) {
            mSavedProperties.put(PROPERTIES[i], System.getProperty(PROPERTIES[i]));
            System.setProperty(PROPERTIES[i], values[i]);
        }
        Thread thread = new Thread(this::acceptLoop, "UpdateServerStandIn");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** Closes the server and gives the JVM settings back. */
    public void stop() throws IOException {
        mServerSocket.close();
        for (Map.Entry<String, String> entry : mSavedProperties.entrySet()) {
            if (entry.getValue() == null) {
                System.clearProperty(entry.getKey());
            } else {
                System.setProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    /** The paths asked for so far, in order. */
    public List<String> getRequests() {
        return mRequests;
    }

    private void acceptLoop() {
        while (!mServerSocket.isClosed()) {
            try {
                Socket socket = mServerSocket.accept();
                Thread connection = new Thread(() -> serve(socket), "UpdateServerStandIn-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One request per connection; a CONNECT first turns the connection into TLS for the asked host. */
    private void serve(Socket plain) {
        try (Socket socket = plain) {
            Map<String, String> request = readRequest(socket.getInputStream());
            Socket inner = socket;
            if ("CONNECT".equals(request.get("method"))) {
                socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                String host = request.get("path").substring(0, request.get("path").lastIndexOf(':'));
                HeldCertificate certificate = new HeldCertificate.Builder()
                        .addSubjectAlternativeName(host)
                        .signedBy(mRoot)
                        .build();
                HandshakeCertificates certificates = new HandshakeCertificates.Builder()
                        .heldCertificate(certificate, mRoot.certificate())
                        .build();
                SSLSocket tls = (SSLSocket) certificates.sslSocketFactory().createSocket(socket, host, socket.getPort(), true);
                tls.setUseClientMode(false);
                inner = tls;
                request = readRequest(tls.getInputStream());
            }
            mRequests.add(request.get("path"));
            answer(request, inner.getOutputStream(), inner instanceof SSLSocket ? "https://" : "http://");
            inner.close();
        } catch (IOException | JSONException e) {
            System.err.println("UpdateServerStandIn: " + e);
        }
    }

    private void answer(Map<String, String> request, OutputStream out, String scheme) throws IOException, JSONException {
        String path = request.get("path");
        File file = new File(mFolder, path.substring(path.lastIndexOf('/') + 1));
        if (!"GET".equals(request.get("method"))) {
            respond(out, "404 Not Found", "text/plain", new byte[0], null);
        } else if (path.equals(LATEST_PATH + mProductId)) {
            JSONArray softwares = new JSONArray();
            for (int i = 0; i < mSoftwares.length(); i++) {
                JSONObject software = new JSONObject(mSoftwares.getJSONObject(i).toString());
                softwares.put(software.put("uri", scheme + request.get("host") + software.getString("uri")));
            }
            JSONObject latest = new JSONObject()
                    .put("product", new JSONObject().put("name", mProductId))
                    .put("firmware", new JSONObject().put("name", "firmware"))
                    .put("softwares", softwares);
            respond(out, "200 OK", "application/json", latest.toString().getBytes(StandardCharsets.UTF_8), null);
        } else if (path.startsWith(LATEST_PATH)) {
            respond(out, "200 OK", "application/json", "\"productId not Found\"".getBytes(StandardCharsets.UTF_8), null);
        } else if (path.equals(FILES_PATH + file.getName()) && file.getName().endsWith(".apk") && file.isFile()) {
            long length = file.length();
            long start = 0;
            long end = length - 1;
            String range = request.get("range");
            if (range != null && range.startsWith("bytes=")) {
                String[] bounds = range.substring(6).split("-", -1);
                start = Long.parseLong(bounds[0]);
                end = bounds[1].isEmpty() ? end : Math.min(end, Long.parseLong(bounds[1]));
                if (start > end) {
                    respond(out, "416 Range Not Satisfiable", "text/plain", new byte[0], "bytes */" + length);
                    return;
                }
            }
            byte[] body = new byte[(int) (end - start + 1)];
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.seek(start);
                in.readFully(body);
            }
            respond(out, range == null ? "200 OK" : "206 Partial Content", "application/vnd.android.package-archive",
                    body, range == null ? null : "bytes " + start + "-" + end + "/" + length);
        } else {
            respond(out, "404 Not Found", "text/plain", new byte[0], null);
        }
    }

    private static void respond(OutputStream out, String status, String type, byte[] body, String contentRange) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + (contentRange == null ? "" : "\r\nContent-Range: " + contentRange) + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** The request line as "method" and "path", and the headers by lower-case name. */
    private static Map<String, String> readRequest(InputStream in) throws IOException {
        Map<String, String> request = new HashMap<>();
        String[] requestLine = readLine(in).split(" ");
        request.put("method", requestLine[0]);
        request.put("path", requestLine.length > 1 ? requestLine[1] : "");
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                request.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return request;
    }

    /** Reads byte by byte so that nothing after the header (a TLS hello) is taken. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
