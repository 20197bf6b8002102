/*
 * Wraps an OkHttp client to send one blocking request and return the response body as text. init
 * must run before requestData. requestData sends a GET when the payload is null and a JSON POST
 * otherwise, and stores the HTTP status in mHttpStatusCode for the caller to read afterwards.
 */
package com.calritec.uyaniktvlib;

import android.content.Context;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MyHttpClient {
    private Context mContext;
    OkHttpClient mClient;
    public int mHttpStatusCode;

    public MyHttpClient(Context ctx) {
        super();
        mContext = ctx;
    }

    public void init() {
        // Allows modern and older TLS setups as well as plain http URLs. callTimeout caps the
        // whole call, from connecting to reading the body, at ten seconds.
        mClient = new OkHttpClient.Builder()
                .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
                .callTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    public String requestData(String requestUrl, String requestJSONPayload) {
        String retJSONString = null;
        RequestBody reqBody = null;
        if (requestJSONPayload != null)
            reqBody = RequestBody.create(requestJSONPayload,
                    MediaType.get("application/json; charset=utf-8"));
        Request.Builder b = new Request.Builder();
        b.url(requestUrl);
        if (reqBody != null) {
            b.post(reqBody);
        }
        Request request = b.build();
        try {
            Response response = mClient.newCall(request).execute();
            // Left unchanged when execute throws, so it can still hold the status from an earlier
            // call.
            mHttpStatusCode = response.code();
            if (response.isSuccessful())
                retJSONString = response.body().string();
            else
                response.close();
        } catch (Exception e) {
            // Any failure ends here and yields null, including a call made before init, where
            // mClient is still null.
            e.printStackTrace();
        }
        return retJSONString;
    }
}
