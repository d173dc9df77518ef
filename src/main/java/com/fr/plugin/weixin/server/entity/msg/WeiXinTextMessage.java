/*
 * Builds a text message. It adds the shared header, recipients and the safe flag from
 * WeiXinMessage to a "text" object that holds the content.
 */
package com.fr.plugin.weixin.server.entity.msg;

import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.third.javax.annotation.Nonnull;

/**
 * msgtype    string    是    消息类型，此时固定为：text
 * content    string    是    消息内容
 * safe    int    否    表示是否是保密消息
 */
public class WeiXinTextMessage extends WeiXinMessage {
    private String content;

    public WeiXinTextMessage(long agentId, @Nonnull String content) {
        super(agentId);
        this.content = content;
    }

    @Override
    public JSONObject createMessageJSONObject() throws JSONException {
        JSONObject jsonObject = createMessageBaseJSONObject();
        JSONObject textObject = JSONObject.create();
        textObject.put("content", content);
        jsonObject.put("text", textObject);
        // This throws IllegalArgumentException when no user, party or tag is set.
        setUserSelectionToJSONObject(jsonObject);

        // "safe" is always written. It is 0 unless setSafe was called, because the base int field
        // starts at 0.
        jsonObject.put("safe", getSafe());
        return jsonObject;
    }

    @Override
    public String getMessageType() {
        return WeiXinMessageType.TEXT;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
