/*
 * Handles the no-session web command "member_syn" by asking the shared WeiXinCorpManager instance
 * to resynchronize its corp list; nothing is read from the request and no response body is
 * written.
 */
package com.fr.plugin.weixin.server.web.member.management.synmember;

import com.fr.plugin.weixin.server.WeiXinCorpManager;
import com.fr.web.core.ActionNoSessionCMD;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WeiXinManagementSynMemberAction extends ActionNoSessionCMD {

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {

        WeiXinCorpManager.getInstance().synWeiXinCorpList();
    }

    @Override
    public String getCMD() {
        return "member_syn";
    }
}
