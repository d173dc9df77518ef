/*
 * Pairs a token with an optional push payload and renders both as a JSON object with two keys. The
 * one-argument constructor leaves push null until setPush is called.
 */
package com.fr.plugin.weixin.debugger.entity;

import com.fr.json.JSONException;
import com.fr.json.JSONObject;

public class WeiXinDebuggerMessagePush {

    private String token;
    private JSONObject push;

    public WeiXinDebuggerMessagePush(String token) {
        this.token = token;
    }

    public WeiXinDebuggerMessagePush(String token, JSONObject push) {
        this.token = token;
        this.push = push;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public JSONObject getPush() {
        return push;
    }

    public void setPush(JSONObject push) {
        this.push = push;
    }

    /**
     * Builds a fresh object on each call with the keys token and push, so JSON returned earlier
     * does not reflect later setter calls.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = JSONObject.create();
        jsonObject.put("token", this.token);
        jsonObject.put("push", this.push);
        return jsonObject;
    }
}
