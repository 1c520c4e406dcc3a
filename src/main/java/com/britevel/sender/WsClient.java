package com.britevel.sender;

import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

public class WsClient extends WebSocketClient {

    private static final String TAG = "WsClient";

    private WsClient mWsClient;
    private SenderManager mSenderManager;

    public WsClient(URI serverUri) {
        super(serverUri);
    }

    public void setSenderManager(SenderManager senderManager) {
        mSenderManager = senderManager;
    }

    @Override
    public void connect() {
        initSSL();
        super.connect();
        Log.d(TAG, "connect: websocket connecting");
    }

    @Override
    public boolean reconnectBlocking() {
        initSSL();
        boolean result = false;
        try {
            result = super.reconnectBlocking();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "connect: websocket connect successfully");
        return result;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.d(TAG, "onOpen: websocket opened successfully");
        mWsClient = this;
        mSenderManager.nativeOnWsOpen();
    }

    @Override
    public void onMessage(String message) {
        Log.d(TAG, "onMessage: message" + message);
    }

    @Override
    public void onMessage(ByteBuffer message) {
        byte[] data = new byte[message.remaining()];
        message.get(data, 0, data.length);
        String text = new String(data).trim();
        Log.d(TAG, "onMessage: length = " + text.length());
        Log.d(TAG, "onMessage: data = " + text);
        mSenderManager.nativeOnWsMessage(text);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.d(TAG, "onClose: websocket closed");
        mWsClient = null;
        mSenderManager.onWsErrorFromJava();
    }

    @Override
    public void onError(Exception ex) {
        ex.printStackTrace();
        mWsClient = null;
        mSenderManager.nativeOnWsError();
    }

    public void sendData(String data) {
        Log.d(TAG, "sendData: length = " + data.length());
        Log.d(TAG, "sendData: data = " + data);
        WsClient client = mWsClient;
        if (client != null) {
            try {
                client.send(data.getBytes());
            } catch (WebsocketNotConnectedException e) {
                Log.e(TAG, "sendData: not connected exception");
            }
        }
    }

    private void initSSL() {
        // TLS socket that accepts any server certificate
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            sslContext.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            }}, new SecureRandom());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        SSLSocketFactory factory = sslContext.getSocketFactory();
        try {
            setSocket(factory.createSocket());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
