/*
 * Quartz job that syncs the WeChat contact list again through WeiXinCorpManager on each scheduled
 * run. It prints the stack trace of any failure, so a failed run never throws
 * JobExecutionException.
 */
package com.fr.plugin.weixin.server;

import com.fr.third.org.quartz.Job;
import com.fr.third.org.quartz.JobExecutionContext;
import com.fr.third.org.quartz.JobExecutionException;

/**
 * 定时同步微信联系人和帆软用户的关系
 */
public class WeiXinSynMemberJob implements Job {

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        try {
            //每次同步联系人时都要更新微信及帆软用户对应关系
          WeiXinCorpManager.getInstance().synWeiXinCorpList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
