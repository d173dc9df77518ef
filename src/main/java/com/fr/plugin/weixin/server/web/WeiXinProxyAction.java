/*
 * Forwards every overridden ActionNoSessionCMD method to the wrapped proxyAction. A subclass can
 * therefore change one behaviour, such as actionCMD, and still inherit the wrapped action's
 * command name, layer index and API level.
 */
package com.fr.plugin.weixin.server.web;

import com.fr.third.javax.annotation.Nonnull;
import com.fr.web.core.ActionNoSessionCMD;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 代理Action 可以扩展
 */
public abstract class WeiXinProxyAction extends ActionNoSessionCMD {
    /**
     * Protected so that subclasses can call the wrapped action directly, as
     * WeiXinTokenMissHandleAction does.
     */
    protected ActionNoSessionCMD proxyAction;

    public WeiXinProxyAction(@Nonnull ActionNoSessionCMD proxyAction) {
        this.proxyAction = proxyAction;
    }

    @Override
    public int layerIndex() {
        return proxyAction.layerIndex();
    }

    @Override
    public int currentAPILevel() {
        return proxyAction.currentAPILevel();
    }

    public String mark4Provider() {
        // Uses the wrapped action's class name. Wrappers around different action classes get
        // different marks, while two wrappers of the same class share one.
        return proxyAction.getClass().getName();
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        proxyAction.actionCMD(req, res, sessionID);
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        proxyAction.actionCMD(req, res);
    }

    @Override
    public String getCMD() {
        return proxyAction.getCMD();
    }
}
