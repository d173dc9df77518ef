/*
 * Registers the WeiXin management module with the platform: its script and style files, locale
 * file, service, manage-module entry and two table mappers. It also starts the plugin's runtime
 * parts during initData. In order, initData starts the start-up thread, adds the push action
 * provider, and restarts the schedule from the saved timing task settings. It then aligns the
 * stored manager version with the installed plugin version and adapts the group secret. Failures
 * in the schedule and version steps are logged, not thrown, so module start-up goes on.
 */
package com.fr.plugin.weixin.server;

import com.fr.base.FRContext;
import com.fr.data.dao.FieldColumnMapper;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.data.dao.RelationFCMapper;
import com.fr.fs.AbstractFSPlate;
import com.fr.fs.base.entity.PlatformManageModule;
import com.fr.fs.control.dao.tabledata.TableDataDAOControl;
import com.fr.fs.dao.EntryDAO;
import com.fr.fs.dao.FSDAOManager;
import com.fr.general.FRLogger;
import com.fr.plugin.PluginLoader;
import com.fr.plugin.weixin.server.config.WeiXinTimingTaskInfoConfig;
import com.fr.plugin.weixin.server.entity.WeiXinAgent;
import com.fr.plugin.weixin.server.util.WeiXinAgentUtils;
import com.fr.plugin.weixin.server.util.WeiXinUtils;
import com.fr.plugin.weixin.server.web.WeiXinManagementService;
import com.fr.plugin.weixin.server.web.schedule.WeiXinPushActionProvider;
import com.fr.schedule.output.ExtraPushActionManager;
import com.fr.stable.StringUtils;
import com.fr.stable.fun.Service;

import java.util.List;

/**
 * 微信管理平台模块注册
 */
public class WeiXinManagementPlate extends AbstractFSPlate {
    public WeiXinManagementPlate() {

    }

    /**
     * super.initData() runs before the plugin's own steps, and the version step runs last, after
     * the thread and the schedule have already started.
     */
    public void initData() {
        super.initData();
        startUpWeiXinThread();
        registerExtraAction();
        reStartSchedule();
        try {
            // Only this step and reStartSchedule catch their own exceptions. An exception from
            // startUpWeiXinThread or registerExtraAction leaves initData before the later steps
            // run.
            dealWithOldVersion();

        } catch (Exception ex) {
            FRLogger.getLogger().error(ex.getMessage());
        }
    }

    public void release() {

    }

    public String[] getPlateJavaScriptFiles4WebClient() {
        return new String[]{
                "com/fr/plugin/weixin/dist/js/weiXin.min.js"
        };
    }

    public String[] getPlateStyleFiles4WebClient() {
        return new String[]{
                "com/fr/plugin/weixin/dist/style/weiXin.min.css"
        };
    }

    public boolean needPrivilege() {
        return false;
    }

    public Service[] service4Register() {
        return new Service[]{
                new WeiXinManagementService()
        };
    }

    public PlatformManageModule[] supportPlatformManageModules() {
        return new PlatformManageModule[]{
                new PlatformManageModule("FS-Module-WeiXin_Manager", "", 100L, 1L, 100)
        };
    }

    @Override
    public ObjectTableMapper[] mappers4Register() {
        return new ObjectTableMapper[]{
                WeiXinManagementUserRelation.objectTableMapper2Register,
                WeiXinAgent.TABLE_MAPPER
        };
    }

    public Class getRelationClass() {
        return null;
    }

    @Override
    public TableDataDAOControl.ColumnColumn[] getTableDataColumns() {
        return new TableDataDAOControl.ColumnColumn[0];
    }

    @Override
    public FieldColumnMapper[] columnMappers4Company() {
        return new FieldColumnMapper[0];
    }

    @Override
    public FieldColumnMapper[] columnMappers4Custom() {
        return new FieldColumnMapper[0];
    }

    @Override
    public RelationFCMapper getRelationFCMapper4Custom() {
        return null;
    }

    @Override
    public RelationFCMapper getRelationFCMapper4Company() {
        return null;

    }

    @Override
    public Object createPrivilegeObject(long privilegeId) {
        return null;
    }

    /**
     * Returns null rather than an empty list, as getEntryDaoAccess does too, so callers of these
     * two must check for null.
     */
    @Override
    public List<String> getAllPrivilegesID() {
        return null;
    }

    @Override
    public List<EntryDAO> getEntryDaoAccess() {
        return null;
    }

    @Override
    public String[] getLocaleFile(){
        return new String[] {
                "com/fr/plugin/weixin/locale/weixin"};
    }

    private void registerExtraAction() {
        ExtraPushActionManager.addProvider(WeiXinPushActionProvider.getInstance());
    }

    /**
     * 启动微信线程
     */
    private void startUpWeiXinThread() {
        WeiXinStartUpThread t = new WeiXinStartUpThread();
        // The thread starts before it is stored in the manager's thread map under
        // WEIXIN_START_UP_THREAD, so it may already be running when the map entry appears.
        t.start();
        WeiXinManager.getInstance().addThread2Map(WeiXinConstants.WEIXIN_START_UP_THREAD, t);
    }

    /**
     * Reads the version saved in the manager config and the installed plugin's version, and stores
     * the installed one if they differ. It then refreshes the DAO manager and adapts the group
     * secret only when an account id is set. Finally it writes the manager back through the
     * current environment, which happens even when nothing changed.
     */
    private void dealWithOldVersion() throws Exception {
        WeiXinManager weiXinManagerInstance = WeiXinManager.getInstance();
        String xmlVersion = weiXinManagerInstance.getManagerVersion();
        String lastVersion = PluginLoader.getLoader().getPluginById(WeiXinConstants.WEIXIN_PLUGIN_ID).getVersion();

        if (!isXMLVersionSameWithWeiXinVersion(xmlVersion, lastVersion)) {
            try {
                // A failed version update is only logged, and the DAO refresh, secret adaptation
                // and write-back still run.
                weiXinManagerInstance.setManagerVersion(lastVersion);
            } catch (Exception ex) {
                FRLogger.getLogger().error(ex.getMessage());
            }
        }
        FSDAOManager.refreshManager();
        String accountId = WeiXinManager.getInstance().getAccountID();
        String secret = WeiXinManager.getInstance().getSecretKey();
        if (StringUtils.isNotEmpty(accountId)) {
            WeiXinAgentUtils.adaptWeiXinGroupSecret(accountId, secret);
        }
        FRContext.getCurrentEnv().writeResource(weiXinManagerInstance);
    }

    private static boolean isXMLVersionSameWithWeiXinVersion(String xmlVersion,
                                                             String lastVersion) {
        // Versions count as the same only when compareVersion returns 0. How null or malformed
        // version strings are handled is up to WeiXinUtils.
        return WeiXinUtils.compareVersion(xmlVersion, lastVersion) == 0;
    }

    /**
     * 启动定时任务
     */
    private void reStartSchedule() {
        try {
            WeiXinTimingTaskInfoConfig info = WeiXinManager.getInstance().getTimingTaskInfo();
            // Locking on this plate means only one thread at a time can start the schedule through
            // this instance.
            synchronized (this) {
                WeiXinUtils.startSchedule(info);
            }
        } catch (Exception ex) {
            FRLogger.getLogger().error(ex.getMessage());
        }
    }
}
