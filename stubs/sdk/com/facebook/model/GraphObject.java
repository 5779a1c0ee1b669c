// Stand-in for the Facebook SDK 3.x GraphObject: wraps the JSON object a graph request answers.
package com.facebook.model;

import org.json.JSONObject;

/**
 * A class here, an interface in the SDK.
 */
public class GraphObject {
    private final JSONObject object;

    public GraphObject(JSONObject object) {
        this.object = object;
    }

    public JSONObject getInnerJSONObject() {
        return object;
    }
}
