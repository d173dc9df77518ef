/*
 * Collects the settings of one application and turns them into a JSON body, leaving out every
 * field that was never set. A Builder takes the required agent id in its constructor and optional
 * values through chained setters, and build() copies them into an AgentParams. toJSONObject always
 * writes "agentid" and adds each other key only when its value differs from the unset marker,
 * which is null for text and -1 for the two integer flags.
 */
package com.fr.plugin.weixin.server.params;

import com.fr.json.JSONException;
import com.fr.json.JSONObject;

public class AgentParams {
    private String agentId;
    private int reportLocationFlag;
    private String logoMediaId;
    private String name;
    private String description;
    private String redirectDomain;
    private int isReportCenter;
    private String homeUrl;

    /**
     * Copies each builder field once, so setter calls made on the builder after build() do not
     * reach this instance.
     */
    public AgentParams(AgentParams.Builder builder) {
        this.agentId = builder.agentId;
        this.reportLocationFlag = builder.reportLocationFlag;
        this.logoMediaId = builder.logoMediaId;
        this.name = builder.name;
        this.description = builder.description;
        this.redirectDomain = builder.redirectDomain;
        this.isReportCenter = builder.isReportCenter;
        this.homeUrl = builder.homeUrl;
    }

    /**
     * Example: new Builder("5").setName("Sales").build() gives {"agentid":"5","name":"Sales"}. A
     * flag set explicitly to -1 is left out just like one never set, so -1 itself can never be
     * sent as a value.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject params = JSONObject.create();
        params.put("agentid", agentId);
        if (reportLocationFlag != -1) {
            params.put("report_location_flag", reportLocationFlag);
        }
        if (logoMediaId != null) {
            params.put("logo_mediaid", logoMediaId);
        }
        if (name != null) {
            params.put("name", name);
        }
        if (description != null) {
            params.put("description", description);
        }
        if (redirectDomain != null) {
            params.put("redirect_domain", redirectDomain);
        }
        if (isReportCenter != -1) {
            params.put("isreportenter", isReportCenter);
        }
        if (homeUrl != null) {
            params.put("home_url", homeUrl);
        }
        return params;
    }

    public static class Builder {
        private String agentId;
        /**
         * Both int fields start at -1, which toJSONObject reads as not set; 0 and positive values
         * are written.
         */
        private int reportLocationFlag = -1;
        private String logoMediaId;
        private String name;
        private String description;
        private String redirectDomain;
        private int isReportCenter = -1;
        private String homeUrl;

        public Builder(String agentId) {
            this.agentId = agentId;
        }

        public Builder setReportLocationFlag(int reportLocationFlag) {
            this.reportLocationFlag = reportLocationFlag;
            return this;
        }

        public Builder setLogoMediaId(String logoMediaId) {
            this.logoMediaId = logoMediaId;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setRedirectDomain(String redirectDomain) {
            this.redirectDomain = redirectDomain;
            return this;
        }

        public Builder setReportCenter(int isReportCenter) {
            this.isReportCenter = isReportCenter;
            return this;
        }

        public Builder setHomeUrl(String homeUrl) {
            this.homeUrl = homeUrl;
            return this;
        }

        public AgentParams build() {
            return new AgentParams(this);
        }
    }
}
