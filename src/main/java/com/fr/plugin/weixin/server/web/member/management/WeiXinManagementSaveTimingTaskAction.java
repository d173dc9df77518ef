/*
 * Saves the scheduled member-sync settings, persists them, and restarts the schedule. actionCMD
 * builds a new config from the request, puts it into the manager, writes the manager resource and
 * reports the outcome. It then calls WeiXinUtils.startSchedule with the same config whether or not
 * the write succeeded.
 */
package com.fr.plugin.weixin.server.web.member.management;

import com.fr.base.FRContext;
import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.plugin.weixin.server.WeiXinManager;
import com.fr.plugin.weixin.server.config.WeiXinTimingTaskInfoConfig;
import com.fr.plugin.weixin.server.util.WeiXinHttpUtils;
import com.fr.plugin.weixin.server.util.WeiXinUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WeiXinManagementSaveTimingTaskAction extends ActionNoSessionCMD {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // A new config is built on each save, so a disabled task keeps only the flag, and settings
        // left out of the request fall back to the new object's defaults.
        WeiXinTimingTaskInfoConfig config = new WeiXinTimingTaskInfoConfig();
        boolean executeTimingTask = WebUtils.getHTTPRequestBoolParameter(req, "executeTimingTask");
        config.setExecuteTimingTask(executeTimingTask);

        // Frequency, hour and minute are read only when the task is enabled.
        if (executeTimingTask) {
            int timingTaskFrequencyType = WebUtils.getHTTPRequestIntParameter(req, "timingTaskFrequencyType");
            // 1 表示按周执行
            if (timingTaskFrequencyType == WeiXinConstants.WEIXIN_TIMING_TASK_FREQUENCY_TYPE_WEEK) {
                // The day is read and converted to a Week only for weekly runs, so other
                // frequencies never set a start day.
                int timingTaskStartDay = WebUtils.getHTTPRequestIntParameter(req, "timingTaskStartDay");
                WeiXinTimingTaskInfoConfig.Week week = WeiXinTimingTaskInfoConfig.Week.getWeek(timingTaskStartDay);
                config.setTimingTaskStartDay(week);
            }

            String timingTaskStartHour = WebUtils.getHTTPRequestParameter(req, "timingTaskStartHour");
            String timingTaskStartMinute = WebUtils.getHTTPRequestParameter(req, "timingTaskStartMinute");
            config.setTimingTaskFrequencyType(timingTaskFrequencyType);
            config.setTimingTaskStartHour(timingTaskStartHour);
            config.setTimingTaskStartMinute(timingTaskStartMinute);
        }

        // The manager gets the new config before the write, so memory and the scheduler follow it
        // even if persisting fails.
        WeiXinManager.getInstance().setTimingTaskInfo(config);

        if (!FRContext.getCurrentEnv().writeResource(WeiXinManager.getInstance())) {
            WebUtils.flushFailureMessageAutoClose(req, res, WeiXinConstants.ERROR_CODE_SAVE_TIMING_TASK_FAIL, "存储成员管理定时任务信息失败");
        } else {
            WebUtils.flushSuccessMessageAutoClose(req, res, WeiXinHttpUtils.createSuccessResponseJSONObject());
        }
        // Runs after the response has been flushed and regardless of the write result. Locking on
        // this action instance lets only one save at a time through this instance start the
        // schedule.
        synchronized (this) {
            WeiXinUtils.startSchedule(config);
        }
    }

    @Override
    public String getCMD() {
        return "save_timing_task";
    }
}
