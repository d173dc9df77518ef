/*
 * Holds the debugger's basic settings (a token, a department JSON array, a redirect domain and a
 * home URL) and turns them into one JSON object. Callers chain the nested Builder's setters in any
 * order and then call build(), which hands the builder to the constructor. Fields left unset on
 * the builder stay null, and the class offers no setters after construction.
 */
package com.fr.plugin.weixin.debugger.entity;

import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;

/**
 * 设置基础属性，包含token和基本的设置
 */
public class WeiXinDebuggerBasicProperty {
    private String token;
    private JSONArray department;
    private String redirectDomain;
    private String homeUrl;

    /**
     * Reads the builder's four fields once, so setter calls made on the same Builder after build()
     * only affect instances built later.
     */
    public WeiXinDebuggerBasicProperty(Builder builder) {
        this.token = builder.token;
        this.department = builder.department;
        this.redirectDomain = builder.redirectDomain;
        this.homeUrl = builder.homeUrl;
    }

    /**
     * Creates a new JSONObject on every call, with the keys token, department, redirectDomain and
     * homeUrl filled from the fields as they stand.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject js = JSONObject.create();
        js.put("token", this.token);
        js.put("department", this.department);
        js.put("redirectDomain", this.redirectDomain);
        js.put("homeUrl", this.homeUrl);
        return js;
    }

    public static class Builder {
        private String token;
        private JSONArray department;
        private String redirectDomain;
        private String homeUrl;

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setDepartment(JSONArray department) {
            this.department = department;
            return this;
        }

        public Builder setRedirectDomain(String redirectDomain) {
            this.redirectDomain = redirectDomain;
            return this;
        }

        public Builder setHomeUrl(String homeUrl) {
            this.homeUrl = homeUrl;
            return this;
        }

        public WeiXinDebuggerBasicProperty build() {
            return new WeiXinDebuggerBasicProperty(this);
        }
    }
}
