// Stand-in for the Facebook SDK 3.x graph Request: answers on the UI thread from an in-memory graph
// that the host fills by path.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Request {
    /** The graph: a GET answers the object stored at its path. */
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

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(answer()));
    }

    private Response answer() {
        if (session == null || !session.isOpened() || session.getAccessToken() == null) {
            return new Response(null, new FacebookRequestError("session is not open"));
        }
        if (method == HttpMethod.GET) {
            JSONObject object = graph.get(path);
            if (object == null) {
                return new Response(null, new FacebookRequestError("nothing at " + path));
            }
            return new Response(new com.facebook.model.GraphObject(object), null);
        }
        writes.add(method + " " + path + " " + text(parameters));
        return new Response(new com.facebook.model.GraphObject(new JSONObject(Collections.singletonMap("success", true))), null);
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
