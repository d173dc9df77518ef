// Stand-in for the host's API: turns a mobile sign-in code into a platform user.
package com.fr.mobile.fun.impl;

import com.fr.json.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractCodeToFsUserProvider {
    public abstract int currentAPILevel();

    public abstract String code2FsUserName(String code) throws Exception;

    public abstract JSONObject code2FSUserName(String state) throws Exception;

    public abstract JSONObject dealWithAutoLoginRequest(HttpServletRequest req, HttpServletResponse res) throws Exception;

    public abstract JSONObject getSignature(JSONObject jsonObject) throws Exception;

    public abstract boolean canHandleRequest(HttpServletRequest request);

    public abstract String getApiJsPath(HttpServletRequest request);

    public abstract String getState();

    /**
     * True for the entry link of a scheduled push (op=h5&cmd=entry_cprurl).
     */
    protected boolean isRequestFromPushAction(HttpServletRequest req) {
        return "entry_cprurl".equals(req.getParameter("cmd"));
    }
}
