/*
 * Keeps the WeChat plugin settings as one shared instance loaded from weixin.xml, and maps FS user
 * names to and from WeChat user IDs. getInstance creates the instance on first use and loads the
 * file through readXMLFile, which calls readXML for the root attributes and for each child node.
 * An environment change sets the instance to null, so the next getInstance call reloads it.
 * writeXML saves the settings but leaves out accountID and secretKey. The two mapping methods
 * choose a strategy from memberManagementConfig, and the mobile strategy reads mobileUserRelation
 * after joining the thread registered in threadMap.
 */
package com.fr.plugin.weixin.server;

import com.fr.file.DatasourceManager;
import com.fr.file.XMLFileManager;
import com.fr.fs.base.entity.User;
import com.fr.fs.control.UserControl;
import com.fr.fs.dao.FSDAOManager;
import com.fr.general.ComparatorUtils;
import com.fr.general.FRLogger;
import com.fr.general.GeneralContext;
import com.fr.general.data.DataModel;
import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.config.WeiXinMemberManagementConfig;
import com.fr.plugin.weixin.server.config.WeiXinMemberManagementConfig.MatchingFSWay;
import com.fr.plugin.weixin.server.config.WeiXinTimingTaskInfoConfig;
import com.fr.script.Calculator;
import com.fr.stable.EnvChangedListener;
import com.fr.stable.StringUtils;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeiXinManager extends XMLFileManager {
    private static final String XML_TAG = "WeiXinConfig";
    public static final String STATE = "weixin";
    public static final String URL_SUFFIX = "#wechat_redirect";

    static {
        // Registered once when the class loads. After every environment switch, the cached
        // instance is dropped and the next getInstance reads weixin.xml from the new environment.
        GeneralContext.addEnvChangedListener(new EnvChangedListener() {
            public void envChanged() {
                WeiXinManager.envChanged();
            }
        });
    }

    /**
     * Synchronized on the class, like getInstance, so a reset cannot happen in the middle of a
     * lazy load.
     */
    private static synchronized void envChanged() {
        weixinManager = null;
    }

    @Override
    public String fileName() {
        return "weixin.xml";
    }

  /**
   * The field is assigned before readXMLFile finishes. Other callers never see a half-loaded
   * instance only because the whole method holds the class lock.
   */
  public static synchronized WeiXinManager getInstance() {
    if (weixinManager == null) {
      weixinManager = new WeiXinManager();
      weixinManager.readXMLFile();
    }
    return weixinManager;
  }

  /**
   * Called for the root element and again for each nested element. Attributes and child nodes are
   * handled on separate paths.
   */
  @Override
  public void readXML(XMLableReader reader) {
    if (reader.isAttr()) {
      readAttr(reader);
    }
    if (reader.isChildNode()) {
      readChild(reader);
    }
  }
  /**
   * Missing attributes become empty strings, and isDebugger defaults to false. compatibleToOldXml
   * runs last so that legacy attributes can replace the member config and url set here.
   */
  private void readAttr(XMLableReader reader) {
    setUrl(reader.getAttrAsString("url", ""));
    setToken(reader.getAttrAsString("token", ""));
    setAesKey(reader.getAttrAsString("aesKey", ""));
    setAccountID(reader.getAttrAsString("accountID", ""));
    setSecretKey(reader.getAttrAsString("secretKey", ""));
    setManagerVersion(reader.getAttrAsString("managerVersion", ""));
    setDebugger(reader.getAttrAsBoolean("isDebugger", false));
    setProxyServer(reader.getAttrAsString("proxyServer", ""));
    compatibleToOldXml(reader);
  }

    /**
     * Reads only the two known child tags and ignores any others. Each one replaces the current
     * config object instead of merging into it.
     */
    private void readChild(XMLableReader reader) {
        String tag = reader.getTagName();
        if ("MemberManagementConfig".equals(tag)) {
            setMemberManagementConfig((WeiXinMemberManagementConfig) reader.readXMLObject(new WeiXinMemberManagementConfig()));
        } else if (ComparatorUtils.equals("TimingTaskInfo", tag)) {
            setTimingTaskInfo((WeiXinTimingTaskInfoConfig) reader.readXMLObject(new WeiXinTimingTaskInfoConfig()));
        }
    }

    /**
     * Converts older attribute layouts. isUserSameWithFS "true" maps to matching by WeChat ID, and
     * any other present value maps to manual matching. A matchingFSWay attribute, if present, then
     * overrides both; for example, matchingFSWay="2" gives a config with way 2, and -1 means the
     * attribute is absent.
     */
    private void compatibleToOldXml(XMLableReader reader) {
        if (reader.getAttrAsString("isUserSameWithFS", null) != null) {
            if ("true".equals(reader.getAttrAsString("isUserSameWithFS", null))) {
                setMemberManagementConfig(new WeiXinMemberManagementConfig(MatchingFSWay.MATCHING_USER_BY_WEIXIN_ID.getValue()));
            } else {
                setMemberManagementConfig(new WeiXinMemberManagementConfig(MatchingFSWay.MATCHING_USER_MANUALLY.getValue()));
            }
        }
        if (reader.getAttrAsInt("matchingFSWay", -1) != -1) {
            setMemberManagementConfig(new WeiXinMemberManagementConfig(reader.getAttrAsInt("matchingFSWay", -1)));
        }
        // A saved url with a query string is cut at the first '?', so "a/b?c=1" becomes "a/b"; a
        // url without '?' is kept as readAttr set it.
        String value = reader.getAttrAsString("url", "");
        if (StringUtils.isNotEmpty(value)) {
            if (value.contains("?")) {//兼容之前配置
                setUrl(value.substring(0, value.indexOf("?")));
            }
        }
    }

  /**
   * accountID and secretKey are not written: dealWithOldVersion turns them into an agent at start,
   * once. Child configs are written only when non-null.
   */
  @Override
  public void writeXML(XMLPrintWriter writer) {
    // Attributes are written first and the child configs after them, the same attribute-then-child
    // order that readXML reads back.
    writer.startTAG(XML_TAG);
      writeWeiXinConfig(writer);
      if (timingTaskInfo != null) {
          timingTaskInfo.writeXML(writer);
      }
      if (memberManagementConfig != null) {
          memberManagementConfig.writeXML(writer);
      }
    writer.end();
  }

    private void writeWeiXinConfig(XMLPrintWriter writer) {
        writer.attr("url", getUrl());
        writer.attr("proxyServer", getProxyServer());
        writer.attr("managerVersion", getManagerVersion());
        writer.attr("token", getToken());
        writer.attr("aesKey", getAesKey());
        writer.attr("isDebugger", isDebugger());
    }


    /**
     * 将帆软用户名动态转换到微信用户信息
     *
     * @param fUserName 帆软用户名
     * @return 微信用户信息
     * @throws Exception exception
     */
    public String fsUser2WeiXinInfo(String fUserName) throws Exception {
        // Stays null when no case assigns it, for example with an unknown matching way or an empty
        // data set name. Several IDs are joined with '|'.
        String weiXinUserIds = null;
        List<String> wxUserIdList;
        StringBuffer joinedUserIds;
        DataModel modelData;
        // Way codes, as the case comments state: 0 matches by WeChat user ID, 1 by mobile number,
        // 2 by manual relation rows, 3 by data set.
        switch (memberManagementConfig.getMatchingFSWay()) {
            case 0: // 按微信用户ID匹配
                // The FS user name is used directly as the WeChat user ID.
                weiXinUserIds = fUserName;
                break;
            case 1: // 按手机号匹配
                try {
                    //等待获取微信用户关联关系的线程结束
                    Thread thread = threadMap.get(WeiXinConstants.WEIXIN_START_UP_THREAD);
                    if (thread != null) {
                        thread.join();
                    }
                    weiXinUserIds = mobileUserRelation.get(fUserName);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so that callers can still see it; the result
                    // stays null.
                    Thread.currentThread().interrupt();
                    FRLogger.getLogger().error(e.getMessage());
                } catch (Exception e) {
                    FRLogger.getLogger().error(e.getMessage());
                }
                break;
            case 2: // 手动匹配
                // Each stored relation row for this FS user adds one ID. For example, rows w1 and
                // w2 give "w1|w2", and no rows give an empty string rather than null.
                List<WeiXinManagementUserRelation> tmpList = FSDAOManager.createSession().listByFieldValue(WeiXinManagementUserRelation.class, "fsUser", fUserName);
                joinedUserIds = new StringBuffer();
                for (int i = 0; i < tmpList.size(); i++) {
                    if (i > 0) {
                        joinedUserIds.append("|");
                    }
                    joinedUserIds.append(tmpList.get(i).getWeiXinUser());
                }
                weiXinUserIds = joinedUserIds.toString();
                break;
            case 3: // 按数据集匹配
                if (memberManagementConfig != null && StringUtils.isNotEmpty(memberManagementConfig.getDataSet())) {
                    // Builds the whole data set and scans every row, comparing the FS user name
                    // column as text. Each matching row adds the value in its WeChat ID column.
                    modelData = DatasourceManager.getInstance().getTableData(memberManagementConfig.getDataSet())
                            .createDataModel(Calculator.createCalculator());
                    wxUserIdList = new ArrayList<String>();
                    for (int i = 0; i < modelData.getRowCount(); i++) {
                        if (ComparatorUtils.equals(modelData.getValueAt(i, memberManagementConfig.getDataSetFsUserNameColumn()).toString(), fUserName)) {
                            wxUserIdList.add(modelData.getValueAt(i, memberManagementConfig.getDataSetWeiXinUserIdColumn()).toString());
                        }
                    }
                    joinedUserIds = new StringBuffer();
                    // Joins the IDs with '|' in the same way as the manual case; with no matching
                    // rows the result is an empty string.
                    for (int i = 0; i < wxUserIdList.size(); i++) {
                        if (i > 0) {
                            joinedUserIds.append("|");
                        }
                        joinedUserIds.append(wxUserIdList.get(i));
                    }
                    weiXinUserIds = joinedUserIds.toString();
                }
                break;
            default:
        }
        return weiXinUserIds;
    }

    public String getProxyServer() {
        return proxyServer;
    }

    public void setProxyServer(String proxyServer) {
        this.proxyServer = proxyServer;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public String getAesKey() {
    return aesKey;
  }

  public String getAccountID() {
    return accountID;
  }

  public void setAccountID(String accountID) {
    this.accountID = accountID;
  }

  public void setAesKey(String aesKey) {
    this.aesKey = aesKey;
  }

  public String getSecretKey() {
    return secretKey;
  }

  public void setSecretKey(String secretKey) {
    this.secretKey = secretKey;
  }

  /**
   * 帆软用户管理模块和微信用户管理模块是否同步
     * @return boolean
     */
    public boolean isUserSameWithFS() {
        // True only when the matching way equals the by-WeChat-ID value.
        if (memberManagementConfig.getMatchingFSWay() == MatchingFSWay.MATCHING_USER_BY_WEIXIN_ID.getValue()) {
            return true;
        }
        return false;
    }

    /**
     * 获取服务版本信息
     * @return managerVersion
     */
    public String getManagerVersion() {
        return managerVersion;
    }

    /**
     * 设置服务版本信息
     * @param managerVersion 服务版本信息
     */
    public void setManagerVersion(String managerVersion) {
        this.managerVersion = managerVersion;
    }

    /**
     * 清除帆软用户与微信用户的映射情况
     */
    public void clearMobileUserRelation() {
        // After this, mobile lookups return null until the map is filled again through
        // add2MobileUserRelation.
        mobileUserRelation.clear();
    }

    /**
     * 当前插件是否处于调试模式
     * @return isDebugger
     */
    public boolean isDebugger() {
        return isDebugger;
    }

    /**
     * 设置插件调试模式
     * @param debugger 调试模式
     */
    public void setDebugger(boolean debugger) {
        isDebugger = debugger;
    }

    /**
     * 根据微信用户信息将其对应到帆软用户名
     *
     * @param weiXinUserJSON 微信用户Json信息
     * @return 帆软用户名
     * @throws Exception exception
     */
    public String weiXinInfo2FSUser(JSONObject weiXinUserJSON) throws Exception {
        // A null JSON object returns null before any matching way is checked.
        if (weiXinUserJSON == null) {
            return null;
        }
        String fsUser =  null;
        switch (memberManagementConfig.getMatchingFSWay()) {
            case 0: // 按微信用户ID匹配
                // The WeChat userid field is taken directly as the FS user name.
                fsUser = weiXinUserJSON.optString("userid");
                break;

            case 1: // 按手机号匹配
                String phone = weiXinUserJSON.optString("mobile");
                // Looks up the FS user by the mobile number in the JSON. If no user matches, the
                // result stays null.
                User user = UserControl.getInstance().getUserByMobile(phone);
                if (user != null){
                    fsUser = user.getUsername();
                }
                break;

            case 2: // 手动匹配
                // Several relation rows may share one WeChat ID; only the FS user in the first row
                // is returned.
                List<WeiXinManagementUserRelation> tmpList = FSDAOManager.createSession().listByFieldValue(WeiXinManagementUserRelation.class, "weiXinUser", weiXinUserJSON.optString("userid"));
                if (!tmpList.isEmpty()) {
                    fsUser = tmpList.get(0).getFsUser();
                }
                break;

            case 3: // 按数据集匹配
                if (memberManagementConfig != null && StringUtils.isNotEmpty(memberManagementConfig.getDataSet())) {
                    DataModel modelData = DatasourceManager.getInstance().getTableData(memberManagementConfig.getDataSet())
                            .createDataModel(Calculator.createCalculator());
                    String weiXinId = weiXinUserJSON.optString("userid");
                    // Stops at the first row whose WeChat ID column equals the ID, so an earlier
                    // row wins over later duplicates.
                    for (int i = 0; i < modelData.getRowCount(); i++) {
                        if (ComparatorUtils.equals(modelData.getValueAt(i, memberManagementConfig.getDataSetWeiXinUserIdColumn()).toString(),
                                weiXinId)) {
                            fsUser = modelData.getValueAt(i, memberManagementConfig.getDataSetFsUserNameColumn()).toString();
                            break;
                        }
                    }
                }
            default:
        }
        return fsUser;
    }

    /**
     * 添加到手机用户关联表
     * @param fsUserName 帆软用户名
     * @param userId 微信用户id
     */
    public void add2MobileUserRelation(String fsUserName, String userId) {
        // A repeated FS user name replaces the earlier user ID.
        this.mobileUserRelation.put(fsUserName, userId);
    }

    /**
     * 判断某个帆软用户是否在映射表中有相关数据
     * @param fsUserName 帆软用户名
     * @return boolean
     */
    public boolean isMobileUserRelationContainsKey(String fsUserName) {
        return mobileUserRelation.containsKey(fsUserName);
    }

    /**
     * Threads are kept by name. A null result means no thread was registered under that name.
     */
    public Thread getThreadFromMap(String threadName) {
        return this.threadMap.get(threadName);
    }

    /**
     * A second thread under the same name replaces the first, and fsUser2WeiXinInfo then joins
     * only the newer one.
     */
    public void addThread2Map(String threadName, Thread thread) {
        this.threadMap.put(threadName, thread);
    }

    public WeiXinTimingTaskInfoConfig getTimingTaskInfo() {
        return timingTaskInfo;
    }

    public void setTimingTaskInfo(WeiXinTimingTaskInfoConfig timingTaskInfo) {
        this.timingTaskInfo = timingTaskInfo;
    }

  /**
   * The shared instance. getInstance creates it, and envChanged sets it back to null.
   */
  private static WeiXinManager weixinManager = null;
  //相关配置属性
  private String url;
  private String token;
  private String aesKey;
  private String accountID;
  private String secretKey;
  /**
   * Starts non-null so the matching methods can read it even when weixin.xml has no
   * MemberManagementConfig node and no legacy attribute.
   */
  private WeiXinMemberManagementConfig memberManagementConfig = new WeiXinMemberManagementConfig();
  private String proxyServer;

  /**
   * Stays null until a TimingTaskInfo node is read; writeXML skips it while it is null.
   */
  private WeiXinTimingTaskInfoConfig timingTaskInfo;

  //插件的版本信息
  private String managerVersion = StringUtils.EMPTY;

    //帆软用户与微信用户的对应关系
    private Map<String, String> mobileUserRelation = new HashMap<String, String>();
    /**
     * Keyed by thread name. fsUser2WeiXinInfo expects the key WEIXIN_START_UP_THREAD.
     */
    private Map<String, Thread> threadMap = new HashMap<String, Thread>();
    //调试模式
    private boolean isDebugger = false;

    public WeiXinMemberManagementConfig getMemberManagementConfig() {
        return memberManagementConfig;
    }

    public void setMemberManagementConfig(WeiXinMemberManagementConfig memberManagementConfig) {
        this.memberManagementConfig = memberManagementConfig;
    }
}
