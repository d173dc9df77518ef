// Stand-in for the host's API: com.fr.json.JSONObject, handed on to org.json.
package com.fr.json;

public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
        super();
    }

    public JSONObject(String source) {
        super(source);
    }

    public static JSONObject create() {
        return new JSONObject();
    }

    /**
     * Nested org.json values come back as re-parsed copies, so edits to them never reach the
     * parent, unlike org.json, which returns the stored object.
     */
    static Object toHost(Object value) {
        if (value instanceof org.json.JSONObject && !(value instanceof JSONObject)) {
            return new JSONObject(value.toString());
        }
        if (value instanceof org.json.JSONArray && !(value instanceof JSONArray)) {
            return new JSONArray(value.toString());
        }
        return value;
    }

    @Override
    public JSONArray optJSONArray(String key) {
        Object value = toHost(opt(key));
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    @Override
    public JSONObject optJSONObject(String key) {
        Object value = toHost(opt(key));
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    @Override
    public JSONObject getJSONObject(String key) {
        return (JSONObject) toHost(super.getJSONObject(key));
    }
}
