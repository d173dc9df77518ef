/*
 * Runs the startup contact sync on its own thread. It refreshes the FS data access manager, then
 * asks WeiXinCorpManager to sync the WeChat contact list, and logs any failure instead of
 * rethrowing it.
 */
package com.fr.plugin.weixin.server;

import com.fr.fs.dao.FSDAOManager;
import com.fr.general.FRLogger;

/**
 * 拉取联系人列表，完成帆软用户和微信用户对应关系的初始化
 */
public class WeiXinStartUpThread extends Thread {

    private volatile boolean shutdownThread = false;

    @Override
    public void run() {
        try {
            //执行查询前先刷新FSDAOManager
            FSDAOManager.refreshManager();
            //进行微信插件的初始化工作
            WeiXinCorpManager.getInstance().synWeiXinCorpList();
            System.out.println("初始化微信线程完毕。");
        } catch (Exception e) {
            FRLogger.getLogger().error(e.getMessage());
        }
    }

    public final void shutdownThread() {
        shutdownThread = true;
    }
}
