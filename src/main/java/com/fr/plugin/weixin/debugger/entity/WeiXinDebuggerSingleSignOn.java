/*
 * Pairs a token with an optional fsUser JSON object and renders both as a JSON object with two
 * keys. With the one-argument constructor, fsUser stays null until setFsUser is called.
 */
package com.fr.plugin.weixin.debugger.entity;

import com.fr.json.JSONException;
import com.fr.json.JSONObject;

public class WeiXinDebuggerSingleSignOn {
    private String token;
    private JSONObject fsUser;

    public WeiXinDebuggerSingleSignOn(String token) {
        this.token = token;
    }

    public WeiXinDebuggerSingleSignOn(String token, JSONObject fsUser) {
        this.token = token;
        this.fsUser = fsUser;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public JSONObject getFsUser() {
        return fsUser;
    }

    public void setFsUser(JSONObject fsUser) {
        this.fsUser = fsUser;
    }

    /**
     * Builds a new object on every call with the keys token and fsUser, taken from the fields at
     * the moment of the call.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = JSONObject.create();
        jsonObject.put("token", this.token);
        jsonObject.put("fsUser", this.fsUser);
        return jsonObject;
    }
}
