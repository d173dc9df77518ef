// Stand-in for the host's API: com.fr.json.JSONArray, handed on to org.json.
package com.fr.json;

public class JSONArray extends org.json.JSONArray {

    public JSONArray() {
        super();
    }

    public JSONArray(String source) {
        super(source);
    }

    public static JSONArray create() {
        return new JSONArray();
    }

    @Override
    public JSONObject optJSONObject(int index) {
        // Gives a re-parsed copy, not org.json's stored object, so edits to it never reach this
        // array.
        Object value = JSONObject.toHost(opt(index));
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    @Override
    public JSONObject getJSONObject(int index) {
        return (JSONObject) JSONObject.toHost(super.getJSONObject(index));
    }

    @Override
    public JSONArray optJSONArray(int index) {
        Object value = JSONObject.toHost(opt(index));
        return value instanceof JSONArray ? (JSONArray) value : null;
    }
}
