// Stand-in for the Facebook SDK 3.x graph Request: answers on the UI thread from an in-memory graph
// that the host fills by path.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Request {
    /**
     * The graph: a GET answers the object stored at its path, its "data" list cut to the entries whose
     * "id" is among the comma-separated "request_ids" if given; a DELETE of an entry's id removes it.
     */
    public static final Map<String, JSONObject> graph = new HashMap<>();
    /** Every POST and DELETE answered, as "METHOD path {parameters}". */
    public static final List<String> writes = new ArrayList<>();

    private final Session session;
    private final String path;
    private final Bundle parameters;
    private final HttpMethod method;
    private final Callback callback;

    public interface Callback {
        void onCompleted(Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.path = graphPath;
        this.parameters = parameters;
        this.method = httpMethod;
        this.callback = callback;
    }

    /**
     * No request goes out: the answer comes from the in-memory graph on the UI thread, and nothing
     * is returned, unlike the SDK, which gives back the RequestAsyncTask it starts.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(answer()));
    }

    private Response answer() {
        // Every request here needs an open session with a token, where the SDK can also send one
        // without a session.
        if (session == null || !session.isOpened() || session.getAccessToken() == null) {
            return new Response(null, new FacebookRequestError("session is not open"));
        }
        if (method == HttpMethod.GET) {
            JSONObject object = graph.get(path);
            if (object == null) {
                return new Response(null, new FacebookRequestError("nothing at " + path));
            }
            String requestIds = parameters != null ? parameters.getString("request_ids") : null;
            JSONArray data = object.optJSONArray("data");
            if (requestIds != null && data != null) {
                List<String> ids = Arrays.asList(requestIds.split(","));
                JSONArray kept = new JSONArray();
                for (int i = 0; i < data.length(); i++) {
                    if (hasId(data, i, ids)) {
                        kept.put(data.opt(i));
                    }
                }
                object = new JSONObject(Collections.singletonMap("data", kept));
            }
            return new Response(new com.facebook.model.GraphObject(object), null);
        }
        if (method == HttpMethod.DELETE && TextUtils.isEmpty(path)) {
            return new Response(null, new FacebookRequestError("nothing to delete"));
        }
        writes.add(method + " " + path + " " + text(parameters));
        if (method == HttpMethod.DELETE) {
            for (JSONObject object : graph.values()) {
                JSONArray data = object.optJSONArray("data");
                for (int i = data != null ? data.length() - 1 : -1; i >= 0; i--) {
                    if (hasId(data, i, Collections.singletonList(path))) {
                        data.remove(i);
                    }
                }
            }
        }
        return new Response(new com.facebook.model.GraphObject(new JSONObject(Collections.singletonMap("success", true))), null);
    }

    private static boolean hasId(JSONArray data, int i, List<String> ids) {
        JSONObject entry = data.optJSONObject(i);
        return entry != null && ids.contains(entry.optString("id"));
    }

    /** The bundle's entries sorted by key, e.g. "{a=1, b=2}". */
    static String text(Bundle bundle) {
        Map<String, String> map = new TreeMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                map.put(key, bundle.getString(key));
            }
        }
        return map.toString();
    }
}
