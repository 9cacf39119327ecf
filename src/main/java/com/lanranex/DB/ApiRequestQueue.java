package com.lanranex.DB;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley queue. Every backend request goes through it.
 * When the setting "backend.url" (a Java system property) names a server, each request is sent
 * there instead, keeping its path and query; without the setting URLs stay as written.
 */
public class ApiRequestQueue {

    private static ApiRequestQueue instance;
    private final RequestQueue requestQueue;

    private ApiRequestQueue(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(ApiRequestQueue::rewriteUrl));
    }

    public static synchronized ApiRequestQueue getInstance(Context context) {
        if (instance == null) {
            instance = new ApiRequestQueue(context);
        }
        VolleyMultipartRequest.setUserInfo(context.getApplicationContext());
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    public void cancelAllRequest() {
        requestQueue.cancelAll(request -> true);
    }

    static String rewriteUrl(String url) {
        String backend = System.getProperty("backend.url", "");
        if (backend.isEmpty()) {
            return url;
        }
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        String path = pathStart < 0 ? "" : url.substring(pathStart + 1);
        int query = url.indexOf('?');
        if (pathStart < 0 && query >= 0) {
            path = url.substring(query);
        }
        return (backend.endsWith("/") ? backend : backend + "/") + path;
    }
}
