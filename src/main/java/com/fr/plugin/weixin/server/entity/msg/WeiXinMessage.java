/*
 * Provides the shared basis for outgoing application messages. Each subclass supplies its msgtype
 * value and its body. The base class adds "msgtype" and "agentid" and the recipient fields, and at
 * least one of toUser, toParty or toTag must be non-empty. The static create method reads "type"
 * from a push configuration. Type 3 builds a file message after uploading a generated file. Every
 * other value builds a single-article news message, with a picture when an image upload succeeds.
 * Recipients and safe must be set on the returned message before createMessageJSONObject is
 * called.
 */
package com.fr.plugin.weixin.server.entity.msg;

import com.fr.base.FRContext;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.WeiXinApiConstant;
import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.plugin.weixin.server.WeiXinTokenMissedException;
import com.fr.plugin.weixin.server.entity.WeiXinAgent;
import com.fr.plugin.weixin.server.util.WeiXinRequest;
import com.fr.plugin.weixin.server.util.WeiXinUtils;
import com.fr.stable.StableUtils;
import com.fr.stable.StringUtils;
import com.fr.third.javax.annotation.Nonnull;
import com.fr.third.javax.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class WeiXinMessage {

    /**
     * This initializer calls the abstract getMessageType before any subclass field is assigned. It
     * works here because each subclass returns a constant.
     */
    private String msgType = getMessageType();
    private long agentId;

    private String toUser;

    private String toParty;

    private String toTag;

    private int safe;

    public WeiXinMessage(long agentId) {
        this.agentId = agentId;
    }

    public abstract String getMessageType();

    public abstract JSONObject createMessageJSONObject() throws JSONException;

    /**
     * Returns true when at least one of the three recipient fields is non-empty.
     */
    private boolean checkHasUserSelection() {
        return !(StringUtils.isEmpty(toUser)
                && StringUtils.isEmpty(toParty)
                && StringUtils.isEmpty(toTag));
    }

    protected JSONObject createMessageBaseJSONObject() throws JSONException {
        JSONObject jsonObject = JSONObject.create();
        jsonObject.put("msgtype", msgType);
        jsonObject.put("agentid", agentId);
        return jsonObject;
    }

    protected void setUserSelectionToJSONObject(@Nonnull JSONObject jsonObject) throws JSONException {
        if (checkHasUserSelection()) {
            if (StringUtils.isNotEmpty(toUser)) {
                jsonObject.put("touser", toUser);
            }
            if (StringUtils.isNotEmpty(toParty)) {
                jsonObject.put("toparty", toParty);
            }
            if (StringUtils.isNotEmpty(toTag)) {
                jsonObject.put("totag", toTag);
            }
        } else {
            throw new IllegalArgumentException("ToUser,ToParty,ToTag不能同时为空");
        }
    }

    @Nullable
    public static WeiXinMessage create(JSONObject jsonData, WeiXinAgent agent, String url, String msg) throws Exception {
        if (jsonData == null) {
            return null;
        }
        // A missing "type" becomes -1 and falls to the default branch. Types 0, 1 and 2 and every
        // unknown value all produce a news message.
        int messageType = jsonData.optInt("type", -1);
        WeiXinMessage newInstance = null;
        switch (messageType) {
            case 0:
                newInstance = compactOldMessage(jsonData, url, msg, agent);
                break;
            case 1:
                newInstance = createWeiXinNewsMessage(jsonData, url, msg, agent);
                break;
            case 2:
                newInstance = createWeiXinNewsMessage(jsonData, url, msg, agent);
                break;
            case 3:
                newInstance = createWeiXinFileMessage(jsonData, agent, msg);
                break;
            default:
                newInstance = createWeiXinNewsMessage(jsonData, url, msg, agent);
                break;

        }
        return newInstance;
    }

    private static WeiXinMessage createWeiXinFileMessage(@Nonnull JSONObject jsonData, WeiXinAgent agent, String agentId) throws WeiXinTokenMissedException {
        // The "mediaId" field holds the attachment type here. It is parsed as an Integer to choose
        // the allowed file suffixes, and a non-numeric value throws NumberFormatException.
        String attachType = jsonData.optString("mediaId");
        JSONArray jsonArray = jsonData.optJSONArray("filePaths");
        String mediaId = "";
        String path = "";
        String[] attachSuffixes = WeiXinUtils.getSuffixByAttachType(Integer.valueOf(attachType));
        // 取第一个后缀符合附件类型的文件路径
        outer:
        for (int i = 0, len = jsonArray.length(); i < len; i++) {
            String pathStr = jsonArray.optString(i);
            for (String suffix : attachSuffixes) {
                // A null entry ends the suffix checks for the current path, and the search moves
                // on to the next path.
                if (suffix == null) {
                    break;
                }
                if (pathStr.endsWith(suffix)) {
                    path = pathStr;
                    break outer;
                }
            }
        }
        File file = new File(path);
        // Files over MAX_PUSH_FILE_SIZE (10 MiB) are rejected before upload. File.length() is 0
        // for a file that does not exist.
        if (file.length() > WeiXinConstants.MAX_PUSH_FILE_SIZE) {
            throw new RuntimeException("定时调度生成的文件大小超过10MB，微信推送消息失败");
        }
        // The chosen file is uploaded as file-type media with the agent's secret. The returned
        // media_id is what the message refers to.
        JSONObject uploadResult = WeiXinRequest.uploadMedia(agent.getSecret(), WeiXinApiConstant.MEDIA_TYPE_FILE, file);
        // A failed upload sends no message.
        if (WeiXinRequest.isOk(uploadResult)) {
            mediaId = uploadResult.optString("media_id");
        } else {
            throw new RuntimeException("定时调度生成的文件上传失败，微信推送消息失败");
        }
        // The agent id comes from the string argument, parsed with Long.valueOf.
        return new WeiXinFileMessage(Long.valueOf(agentId), mediaId);
    }

    /**
     * The third parameter is the agent id string. create passes its msg argument in this position.
     */
    private static WeiXinMessage createWeiXinNewsMessage(@Nonnull JSONObject jsonData, String url, String agentId, WeiXinAgent agent) throws Exception {
        String mediaId = jsonData.optString("mediaId");
        String title = jsonData.optString("title");
        String content = jsonData.optString("content");
        List<WeiXinNewsMessage.Article> articleList = new ArrayList<WeiXinNewsMessage.Article>();
        WeiXinNewsMessage.Article article = new WeiXinNewsMessage.Article(title, url, content);
        if (StringUtils.isNotEmpty(mediaId)) {
            // The picture is looked up by name under resources/mobile/push in the current
            // environment path.
            String path = StableUtils.pathJoin(new String[]{FRContext.getCurrentEnv().getPath(), "resources", "mobile", "push", mediaId});
            File file = new File(path);
            JSONObject uploadJsonObject = WeiXinRequest.uploadImg(agent.getSecret(), file);

            // If the image upload fails, the article is still sent, only without a picture. The
            // message is not rejected.
            if (WeiXinRequest.isOk(uploadJsonObject)) {
                String picUrl = uploadJsonObject.optString("url");
                article.setPicUrl(picUrl);
                articleList.add(article);
                return new WeiXinNewsMessage(Long.valueOf(agentId), articleList);
            }
        }

        articleList.add(article);
        return new WeiXinNewsMessage(Long.valueOf(agentId), articleList);
    }

    private static WeiXinMessage createWeiXinTextMessage(@Nonnull JSONObject jsonData) {
        String content = jsonData.optString("content");
        return new WeiXinTextMessage(Long.valueOf(content), content);
    }

    /**
     * Type 0 configurations are built exactly as news messages.
     */
    private static WeiXinMessage compactOldMessage(@Nonnull JSONObject jsonData, String url, String agentId, WeiXinAgent agent) throws Exception {
        return createWeiXinNewsMessage(jsonData, url, agentId, agent);
    }

    public String getMsgType() {
        return msgType;
    }

    public long getAgentId() {
        return agentId;
    }

    public void setAgentId(long agentId) {
        this.agentId = agentId;
    }

    public String getToUser() {
        return toUser;
    }

    public void setToUser(String toUser) {
        this.toUser = toUser;
    }

    public String getToParty() {
        return toParty;
    }

    public void setToParty(String toParty) {
        this.toParty = toParty;
    }

    public String getToTag() {
        return toTag;
    }

    public void setToTag(String toTag) {
        this.toTag = toTag;
    }

    public int getSafe() {
        return safe;
    }

    public void setSafe(int safe) {
        this.safe = safe;
    }
}
