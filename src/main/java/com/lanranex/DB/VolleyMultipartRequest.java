/*
 * Builds the whole multipart body in memory in getBody: one text part per key of params, one file
 * part per entry of getByteData(), then the closing delimiter. writePart writes each part with the
 * shared BOUNDARY that getBodyContentType also announces. Subclasses supply files by overriding
 * getByteData. Headers come from the SharedPreferences set through setUserInfo, and the listener
 * receives the raw NetworkResponse unparsed.
 */
package com.lanranex.DB;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A request whose JSON params are posted field by field as multipart/form-data, together with the
 * files that getByteData() returns. The stored session token and device uuid go as headers.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    /**
     * Fixed once when the class loads and shared by every request; the same value must appear in
     * the Content-Type header and between the parts.
     */
    private static final String BOUNDARY = "lanranex-" + System.currentTimeMillis();
    private static final int UPLOAD_TIMEOUT_MS = 60000;
    /**
     * Static and shared by all requests; it stays null, so no auth headers are sent, until
     * ApiRequestQueue.getInstance has run.
     */
    private static SharedPreferences userInfo;

    private final JSONObject params;
    private final Response.Listener<NetworkResponse> listener;

    public VolleyMultipartRequest(int method, String url, JSONObject params,
                                  Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) throws JSONException {
        super(method, url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    /**
     * upload: the request carries a picture, so it waits longer and is not retried.
     */
    public VolleyMultipartRequest(int method, String url, JSONObject params,
                                  Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener, boolean upload) throws JSONException {
        this(method, url, params, listener, errorListener);
        if (upload) {
            // A 60 s timeout with zero retries, so an upload is sent once and not repeated after a
            // timeout.
            setRetryPolicy(new DefaultRetryPolicy(UPLOAD_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }
    }

    /** Called by ApiRequestQueue with the app context, so headers can read the stored session. */
    static void setUserInfo(Context context) {
        userInfo = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        if (userInfo != null) {
            String token = userInfo.getString("token", "");
            // An empty or missing value adds no header, so without a stored token the request goes
            // without Authorization.
            if (!token.isEmpty()) {
                headers.put("Authorization", "Bearer " + token);
            }
            String deviceUuid = userInfo.getString("uuid", "");
            if (!deviceUuid.isEmpty()) {
                headers.put("X-Device-Uuid", deviceUuid);
            }
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + BOUNDARY;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            if (params != null) {
                Iterator<String> keys = params.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Values go through String.valueOf, so numbers and booleans become their text,
                    // nested objects their JSON text, and JSONObject.NULL the word "null".
                    writePart(body, "Content-Disposition: form-data; name=\"" + key + "\"\r\n",
                            String.valueOf(params.opt(key)).getBytes(StandardCharsets.UTF_8));
                }
            }
            // A hook for subclasses; the base class returns null, so plain requests carry only the
            // text parts.
            Map<String, DataPart> files = getByteData();
            if (files != null) {
                for (Map.Entry<String, DataPart> file : files.entrySet()) {
                    DataPart part = file.getValue();
                    writePart(body, "Content-Disposition: form-data; name=\"" + file.getKey()
                            + "\"; filename=\"" + part.getFileName() + "\"\r\n"
                            + "Content-Type: " + part.getType() + "\r\n", part.getContent());
                }
            }
            // The closing delimiter is the boundary followed by "--", and it ends the body.
            body.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return body.toByteArray();
    }

    private static void writePart(ByteArrayOutputStream body, String headers, byte[] content) throws IOException {
        // Each part is "--" plus the boundary, CRLF, its header lines (each ending in CRLF), an
        // empty CRLF line, then the content and a CRLF; e.g. key "count" with value 5 writes the
        // boundary line, its Content-Disposition line, an empty line, then 5.
        body.write(("--" + BOUNDARY + "\r\n" + headers + "\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /** The files to upload, by part name; null or empty for none. */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        return null;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The response is passed on whole, with cache headers read from it as usual; parsing the
        // body is left to the listener.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        // By default Volley calls this on the main thread, so the listener may touch views.
        listener.onResponse(response);
    }

    public class DataPart {
        private final String fileName;
        private final byte[] content;
        /**
         * Every file part is sent with this generic binary type.
         */
        private final String type = "application/octet-stream";

        public DataPart(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContent() {
            return content;
        }

        public String getType() {
            return type;
        }
    }
}
