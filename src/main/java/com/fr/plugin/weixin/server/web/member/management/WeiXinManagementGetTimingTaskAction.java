/*
 * Sends the stored scheduled-sync settings as a success response. The keys match the parameters
 * the save-timing-task action reads, so the page can round-trip them.
 */
package com.fr.plugin.weixin.server.web.member.management;

import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.WeiXinManager;
import com.fr.plugin.weixin.server.config.WeiXinTimingTaskInfoConfig;
import com.fr.plugin.weixin.server.util.WeiXinHttpUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WeiXinManagementGetTimingTaskAction extends ActionNoSessionCMD {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        JSONObject jsonObject = WeiXinHttpUtils.createSuccessResponseJSONObject();
        WeiXinTimingTaskInfoConfig config = WeiXinManager.getInstance().getTimingTaskInfo();
        // With no stored config the response is a bare success and the client sees none of the
        // settings.
        if (config != null) {
            boolean executeTimingTask = config.isExecuteTimingTask();
            int timingTaskFrequencyType = config.getTimingTaskFrequencyType();
            // The start day is sent as its integer from getDay(), the same kind of number the save
            // action turns back into a Week through Week.getWeek.
            int timingTaskStartDay = config.getTimingTaskStartDay().getDay();
            // Hour and minute are kept and sent as strings, exactly as they were received when
            // saved.
            String timingTaskStartHour = config.getTimingTaskStartHour();
            String timingTaskStartMinute = config.getTimingTaskStartMinute();
            jsonObject.put("executeTimingTask", executeTimingTask);
            jsonObject.put("timingTaskFrequencyType", timingTaskFrequencyType);
            jsonObject.put("timingTaskStartDay", timingTaskStartDay);
            jsonObject.put("timingTaskStartHour", timingTaskStartHour);
            jsonObject.put("timingTaskStartMinute", timingTaskStartMinute);

        }
        WebUtils.flushSuccessMessageAutoClose(req, res, jsonObject);

    }

    @Override
    public String getCMD() {
        return "get_timing_task";
    }
}
