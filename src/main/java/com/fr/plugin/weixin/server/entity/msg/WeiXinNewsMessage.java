/*
 * Builds a news message from a list of articles. It adds the shared header and recipients from
 * WeiXinMessage, then places the articles under the "news" key.
 */
package com.fr.plugin.weixin.server.entity.msg;

import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.stable.StringUtils;
import com.fr.third.javax.annotation.Nonnull;

import java.util.List;

/**
 * @Title:WeiXinNewsMessage
 * @Description: 图文消息
 */
public class WeiXinNewsMessage extends WeiXinMessage {
    private List<Article> articles;

    public WeiXinNewsMessage(long agentId, @Nonnull List<Article> articles) {
        super(agentId);
        this.articles = articles;
    }

    @Override
    public JSONObject createMessageJSONObject() throws JSONException {
        JSONObject jsonObject = createMessageBaseJSONObject();
        // Recipients are checked before the articles are built, so a message with no user, party
        // or tag set throws before any body is written.
        setUserSelectionToJSONObject(jsonObject);

        JSONObject jsonNewsObject = JSONObject.create();
        JSONArray articleJSONArray = new JSONArray();

        for (Article article : this.articles) {
            // Null articles are skipped. An empty list still produces an empty "articles" array.
            if (article == null) {
                continue;
            }
            JSONObject articleJSONObject = JSONObject.create();
            articleJSONObject.put("title", article.getTitle());
            articleJSONObject.put("description", article.getDescription());
            articleJSONObject.put("url", article.getUrl());
            String picUrl = article.getPicUrl();
            // "picurl" is written only when a picture URL was set, for example after a successful
            // image upload.
            if (StringUtils.isNotEmpty(picUrl)) {
                articleJSONObject.put("picurl", picUrl);
            }
            articleJSONArray.put(articleJSONObject);
        }
        jsonNewsObject.put("articles", articleJSONArray);
        jsonObject.put(WeiXinMessageType.NEWS, jsonNewsObject);
        return jsonObject;
    }

    @Override
    public String getMessageType() {
        return WeiXinMessageType.NEWS;
    }

    /**
     * @Title:Article
     * @Description: 图文消息实体
     */
    public static class Article {
        String title;
        String url;
        String description;
        String picUrl;

        public Article(String title, String url, String description) {
            this.title = title;
            this.url = url;
            this.description = description;
        }

        public String getPicUrl() {
            return picUrl;
        }

        public void setPicUrl(String picUrl) {
            this.picUrl = picUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public String getDescription() {
            return description;
        }
    }
}
