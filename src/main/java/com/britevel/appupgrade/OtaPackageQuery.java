/*
 * Asks a remote HTTP endpoint for the latest OTA package of one product and hands the parsed JSON,
 * as an OtaGsonPrimitives, to a QueryStatusListener. The constructor stores the product GUID, API
 * key and listener. sendOtaInfoQuery builds the request and enqueues it, so it returns at once.
 * The listener is called later from OkHttp's background thread, not the main thread.
 */
package com.britevel.appupgrade;

import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OtaPackageQuery {

    static final String TAG = "OtaPackageQuery";

    private static final int RESPONSE_SUCCESS = 200;

    //Query Parameters
    private String CCP_WPS_PRODUCT_GUID  = "YOUR_PRODUCT_GUID";
    /**
     * Placeholder defaults that the constructor always overwrites.
     */
    private String CCP_API_KEY = "CCP-API-KEY YOUR_API_KEY";

    private QueryStatusListener mQueryStatusListener;

    private OkHttpClient mOkHttpClient ;

    //Callback Listener
    public interface QueryStatusListener {
        void onQuerySuccess(OtaGsonPrimitives otaGsonPrimitives);
        void onQueryFailure();
    }

    //Constructor
    public OtaPackageQuery(String productGuid, String apiKey, QueryStatusListener queryStatusListener) {

        CCP_WPS_PRODUCT_GUID = productGuid ;
        CCP_API_KEY = apiKey ;
        mQueryStatusListener = queryStatusListener ;
    }

    public void sendOtaInfoQuery() {

        Log.i(TAG, "sendOtaInfoQuery") ;
        mOkHttpClient = new OkHttpClient() ;

        // The product GUID becomes the last path segment of the query URL.
        HttpUrl.Builder urlBuilder = HttpUrl.parse("https://ota-api.example/api/OTA/LatestOTAByProduct/"+CCP_WPS_PRODUCT_GUID).newBuilder() ;
        String url = urlBuilder.build().toString() ;
        Log.i(TAG, url) ;

        // The key is sent verbatim as the authorization header value, so any scheme prefix has to
        // be part of apiKey.
        Request request = new Request.Builder()
                .addHeader("accept", "text/plain")
                .addHeader("authorization", CCP_API_KEY)
                .url(url)
                .build();

        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            Log.i(TAG, "onFailure");


                if (mQueryStatusListener != null)
                    mQueryStatusListener.onQueryFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i(TAG, "onResponse");

                int resStatus = response.code() ;

                if (resStatus == RESPONSE_SUCCESS ) {
                    Log.i (TAG, "Response Success" ) ;
                    String responseText = response.body().string();
                    // A 200 response whose body is the JSON string "productId not Found", quotes
                    // included, counts as a failure and is not parsed.
                    if (responseText.contentEquals("\"productId not Found\"")) {

                        if (mQueryStatusListener != null)
                            mQueryStatusListener.onQueryFailure() ;

                        return ;
                    }

                    Log.i(TAG, "Sam " + responseText) ;

                    Gson gson = new Gson() ;
                    // Any other 200 body is parsed by Gson into OtaGsonPrimitives and passed on.
                    OtaGsonPrimitives otaGsonPrimitives = gson.fromJson(responseText, OtaGsonPrimitives.class);

                    if (mQueryStatusListener != null) {
                        mQueryStatusListener.onQuerySuccess(otaGsonPrimitives);
                    }

                } else {

                    // Non-200 statuses close the response unread and report failure.
                    Log.i (TAG, "Failed Response Code: " + resStatus ) ;
                    response.close();
                    if (mQueryStatusListener != null)
                        mQueryStatusListener.onQueryFailure();

                }
            }
        });
    }
}
