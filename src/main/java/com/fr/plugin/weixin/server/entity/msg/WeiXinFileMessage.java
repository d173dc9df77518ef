/*
 * Builds a file message that refers to media already uploaded under mediaId. It adds the shared
 * header, recipients and the safe flag from WeiXinMessage.
 */
package com.fr.plugin.weixin.server.entity.msg;

import com.fr.json.JSONException;
import com.fr.json.JSONObject;

public class WeiXinFileMessage extends WeiXinMessage {
    private String mediaId;

    public WeiXinFileMessage(long agentId, String mediaId) {
        super(agentId);
        this.mediaId = mediaId;
    }

    @Override
    public JSONObject createMessageJSONObject() throws JSONException {
        JSONObject jsonObject = createMessageBaseJSONObject();
        JSONObject fileObject = JSONObject.create();
        fileObject.put("media_id", mediaId);
        jsonObject.put("file", fileObject);
        // Recipients are added after the file body. This throws IllegalArgumentException when no
        // user, party or tag is set.
        setUserSelectionToJSONObject(jsonObject);

        jsonObject.put("safe", getSafe());
        return jsonObject;
    }

    @Override
    public String getMessageType() {
        return WeiXinMessageType.FILE;
    }
}
