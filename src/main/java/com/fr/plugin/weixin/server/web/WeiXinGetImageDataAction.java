/*
 * Downloads the media named by each serverId parameter through WeiXinRequest.downloadMedia. It
 * answers with a JSON array of {data, id} objects, one for each id, in request order. The "sb"
 * parameter must resolve to an agent, and that agent's secret is used for every download. An empty
 * sb or an unmatched agent yields the download-failure message instead.
 */
package com.fr.plugin.weixin.server.web;

import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.plugin.weixin.server.entity.WeiXinAgent;
import com.fr.plugin.weixin.server.util.WeiXinAgentUtils;
import com.fr.plugin.weixin.server.util.WeiXinRequest;
import com.fr.stable.StringUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WeiXinGetImageDataAction extends ActionNoSessionCMD {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String encodeString = WebUtils.getHTTPRequestParameter(req, "sb");
        String[] serverIds = req.getParameterValues("serverId");
        JSONArray imgDataArray = JSONArray.create();
        if (StringUtils.isNotEmpty(encodeString)) {
            //判断签名是否正确
            WeiXinAgent agent = WeiXinAgentUtils.getAgentByCheckMD5(encodeString);
            if (agent != null) {
                String secret = agent.getSecret();
                // Ids are fetched one after another. An exception from downloadMedia leaves
                // actionCMD uncaught, and because the flush comes after the loop, no partial array
                // is sent.
                for (String mediaId : serverIds) {
                    JSONObject dataJson = JSONObject.create();
                    String imageData = WeiXinRequest.downloadMedia(secret, mediaId);
                    dataJson.put("data", imageData);
                    dataJson.put("id", mediaId);
                    imgDataArray.put(dataJson);
                }
                WebUtils.flushSuccessMessageAutoClose(req, res, imgDataArray);
                return;
            }
        }
        WebUtils.flushFailureMessageAutoClose(req, res, WeiXinConstants.ERROR_CODE_DOWNLOAD_MEDIA_FAIL, "下载素材失败");
    }

    @Override
    public String getCMD() {
        return "get_image_data";
    }
}
