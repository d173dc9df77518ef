/*
 * Checks the op=weixin commands that call enterprise WeChat, with the host and the local WeChat
 * server on port 8076 started once for the class. Setup signs in as admin, stores the 报表 app with
 * its secret, and derives sb, the MD5 of "weixin" plus that app's id, which the ticket, image and
 * sign-on tests pass back. The helpers create apps, find an app's id by name, and query the WeChat
 * server directly to see what a command changed there. Tests that add apps, relations or settings
 * delete or reset them, since all tests share one host and one database.
 */
package com.fr.plugin.weixin;

import com.fr.fs.dao.FSDAOManager;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.entity.WeiXinAgent;
import com.fr.plugin.weixin.server.util.WeiXinRequest;
import com.fr.plugin.weixin.server.util.WeiXinTokenUtils;
import com.fr.plugin.weixin.server.util.WeiXinUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.impl.StdSchedulerFactory;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;

import static com.fr.plugin.weixin.TestHost.SERVER;
import static com.fr.plugin.weixin.TestHost.WECHAT;
import static com.fr.plugin.weixin.TestHost.request;
import static com.fr.plugin.weixin.TestHost.weixin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The jobs that call enterprise WeChat, through the running host and the WeChat replacement.
 */
public class WeChatJobsTest {
    private static final String CORP = "wwcorp0001";
    private static final String SECRET = "report-app-secret";
    /**
     * Set once in start and read by later tests; it matches the sb the host puts in entry links
     * for the 報表 app.
     */
    private static String sb;

    @BeforeClass
    public static void start() throws Exception {
        TestHost.newEnv("wechat", null);
        TestHost.start(true);
        TestHost.signIn("admin", "admin123");
        // Creating the 报表 app must succeed with error code 0 before any test runs.
        assertEquals(0, createAgent("报表", SECRET).getInt("errorCode"));
        sb = WeiXinUtils.MD5("weixin" + agentId("报表"));
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    /**
     * Sends a one-element agentArr; the name and secret are placed in the JSON unescaped.
     */
    private static JSONObject createAgent(String name, String secret) throws Exception {
        return weixin("create_agent", "agentArr", "[{\"agentName\":\"" + name + "\",\"corpId\":\"" + CORP + "\",\"secret\":\"" + secret + "\"}]");
    }

    /**
     * Walks the full app list and returns the id of the first app with that name, or -1 when there
     * is none.
     */
    private static long agentId(String name) throws Exception {
        JSONArray agents = weixin("get_agent").optJSONArray("agentList");
        for (int i = 0; i < agents.length(); i++) {
            if (name.equals(agents.getJSONObject(i).getString("agentName"))) {
                return agents.getJSONObject(i).getLong("id");
            }
        }
        return -1;
    }

    /**
     * Gets a token for the secret straight from the WeChat server and reads that app's settings
     * there, not through the host.
     */
    private static JSONObject weChatAgent(String secret, String agentId) throws Exception {
        String token = new JSONObject(request(WECHAT + "gettoken?corpid=" + CORP + "&corpsecret=" + secret)).getString("access_token");
        return new JSONObject(request(WECHAT + "agent/get?access_token=" + token + "&agentid=" + agentId));
    }

    @Test
    public void createAgentChecksSecretAndName() throws Exception {
        // Each of these secrets is refused with the code shown, and adding 报表 again with its own
        // secret gives 11205018 rather than success.
        assertEquals(11205016, createAgent("组", "group-secret").getInt("errorCode"));
        assertEquals(11205022, createAgent("错", "wrong-secret").getInt("errorCode"));
        assertEquals(11205022, createAgent("通讯录", "contacts-sync-secret").getInt("errorCode"));
        assertEquals(11205018, createAgent("报表", SECRET).getInt("errorCode"));
    }

    @Test
    public void getAgentWithAndWithoutPaging() throws Exception {
        // Without paging, total equals the length of the list returned; startIdx 0 with count 1
        // returns only the first app, 报表, secret included.
        JSONObject all = weixin("get_agent");
        assertEquals(all.getInt("total"), all.getJSONArray("agentList").length());
        JSONObject page = weixin("get_agent", "startIdx", "0", "count", "1");
        assertEquals(1, page.getJSONArray("agentList").length());
        assertEquals("报表", page.optJSONArray("agentList").getJSONObject(0).getString("agentName"));
        assertEquals(SECRET, page.optJSONArray("agentList").getJSONObject(0).getString("secret"));
    }

    @Test
    public void deleteAgent() throws Exception {
        // The id returned by create_agent is the one get_agent lists; after one delete the app is
        // gone, and deleting it again gives 11205011.
        long id = createAgent("审批", "approval-app-secret").getJSONArray("agentIds").getLong(0);
        assertEquals(agentId("审批"), id);
        assertEquals(0, weixin("delete_agent", "id", String.valueOf(id)).getInt("errorCode"));
        assertEquals(-1, agentId("审批"));
        assertEquals(11205011, weixin("delete_agent", "id", String.valueOf(id)).getInt("errorCode"));
    }

    @Test
    public void agentIdsOfTheCorps() throws Exception {
        // Each app is listed as its name and WeChat agent id joined by "-", here 报表-1000002.
        assertTrue(request(SERVER + "?op=weixin&cmd=get_weixin_agentid").contains("\"text\":\"报表-1000002\""));
    }

    @Test
    public void memberSyncBuildsTreesAndLists() throws Exception {
        // member_syn replies with an empty body; the trees it builds give each department the id
        // corpId plus its WeChat id and the parent's id the same way, with the corp id alone as
        // parent of the top department.
        assertEquals("", request(SERVER + "?op=weixin&cmd=member_syn"));
        String depTree = weixin("dep_tree_get").getJSONArray("depTree").toString();
        assertTrue(depTree, depTree.contains("{\"pId\":\"" + CORP + "2\",\"id\":\"" + CORP + "4\",\"text\":\"华东销售\""));
        assertTrue(depTree, depTree.contains("\"pId\":\"" + CORP + "\",\"id\":\"" + CORP + "1\",\"text\":\"总部\""));
        String tagTree = weixin("tag_tree_get").getJSONArray("tagTree").toString();
        assertTrue(tagTree, tagTree.contains("\"text\":\"经理\"") && tagTree.contains("\"text\":\"值班\""));

        JSONObject sales = weixin("dep_member_get", "corpId", CORP, "secret", SECRET, "depId", "2").getJSONObject("userList");
        assertEquals(1, sales.getInt("total"));
        // Once lisi is linked to the report user lisi, the department list shows that report user
        // name and the relation's id on the member.
        long relation = weixin("saveUserRelation", "weiXinUser", "lisi", "fsUser", "lisi").getLong("id");
        org.json.JSONObject lisi = weixin("dep_member_get", "corpId", CORP, "secret", SECRET, "depId", "2").getJSONObject("userList").getJSONArray("users").getJSONObject(0);
        assertEquals("lisi", lisi.getString("fsUserName"));
        assertEquals(relation, lisi.getLong("id"));

        // The keyword matches 5 members in all, while startIdx 1 with count 2 returns only 2 of
        // them.
        JSONObject byKeyword = weixin("dep_member_get", "corpId", CORP, "keyword", "1380000", "startIdx", "1", "count", "2").getJSONObject("userList");
        assertEquals(5, byKeyword.getInt("total"));
        assertEquals(2, byKeyword.getJSONArray("users").length());
        assertEquals(1, weixin("dep_member_get", "corpId", CORP, "keyword", "lisi").getJSONObject("userList").getInt("total"));

        // Tag 1 must list its 3 members by their ids.
        String managers = weixin("tag_member_get", "corpId", CORP, "tagId", "1").getJSONObject("userList").toString();
        assertTrue(managers, managers.contains("\"total\":3") && managers.contains("zhaoliu") && managers.contains("sunqi") && managers.contains("zhangsan"));
    }

    @Test
    public void oneKeyConfigSetsAppAndMenu() throws Exception {
        // The first pre-check's reply is not checked; one_key_config must set the app's redirect
        // domain to the report server's host and port, and its home page to an op=fs link with
        // this app's sb.
        weixin("one_key_config_pre_check", "secret", SECRET);
        assertEquals(0, weixin("one_key_config", "secret", SECRET).getInt("errorCode"));
        JSONObject app = weChatAgent(SECRET, "1000002");
        assertEquals("127.0.0.1:8075", app.getString("redirect_domain"));
        assertTrue(URLDecoder.decode(app.getString("home_url"), "UTF-8").contains("ReportServer?op=fs&sb=" + sb));
        // After a config the pre-check reports exists, a second config still succeeds, and a
        // secret of no stored app gives 11205031.
        assertTrue(weixin("one_key_config_pre_check", "secret", SECRET).getBoolean("exists"));
        assertEquals(0, weixin("one_key_config", "secret", SECRET).getInt("errorCode"));
        assertEquals(11205031, weixin("one_key_config", "secret", "unknown-secret").getInt("errorCode"));
    }

    @Test
    public void oneKeyConfigPreCheckBeforeAndAfter() throws Exception {
        // A new app reports no config before one_key_config and one after; the app is deleted at
        // the end.
        assertEquals(0, createAgent("审批台", "approval-app-secret").getInt("errorCode"));
        assertFalse(weixin("one_key_config_pre_check", "secret", "approval-app-secret").getBoolean("exists"));
        assertEquals(0, weixin("one_key_config", "secret", "approval-app-secret").getInt("errorCode"));
        assertTrue(weixin("one_key_config_pre_check", "secret", "approval-app-secret").getBoolean("exists"));
        weixin("delete_agent", "id", String.valueOf(agentId("审批台")));
    }

    @Test
    public void proxyServerConnectionTest() throws Exception {
        // The proxy test succeeds against the WeChat server's port and gives 11205024 against port
        // 9, where nothing answers.
        assertEquals(0, weixin("test_proxy_server", "proxyServer", "http://127.0.0.1:8076").getInt("errorCode"));
        assertEquals(11205024, weixin("test_proxy_server", "proxyServer", "http://127.0.0.1:9").getInt("errorCode"));
    }

    @Test
    public void debugContent() throws Exception {
        // Type 1 returns the corp's basic data, here 4 departments.
        JSONObject basic = weixin("debug_content", "type", "1", "corpId", CORP, "secret", SECRET).getJSONObject("basicProperty");
        assertEquals(4, basic.getJSONArray("department").length());

        // Type 2 needs the home link of a configured app; it maps WeChat user lisi to report user
        // lisi and its department, and the same link with another appid gives the appId error
        // text.
        weixin("one_key_config", "secret", SECRET);
        String link = URLDecoder.decode(weixin("create_entry_url", "corpId", CORP, "id", String.valueOf(agentId("报表")), "platform", "1").getString("oauthUrl"), "UTF-8");
        JSONObject signOn = weixin("debug_content", "type", "2", "corpId", CORP, "secret", SECRET, "weiXinUser", "lisi", "redirectDomain", link);
        assertEquals("lisi", signOn.getJSONObject("singleSignOn").getJSONObject("fsUser").getString("user"));
        assertEquals("销售部", signOn.getJSONObject("singleSignOn").getJSONObject("fsUser").getString("department"));
        String wrongApp = weixin("debug_content", "type", "2", "corpId", CORP, "secret", SECRET, "weiXinUser", "lisi",
                "redirectDomain", link.replace("appid=" + CORP, "appid=wwother")).getString("errorMsg");
        assertEquals("主页/菜单链接中的appId设置错误", wrongApp);

        // Type 3 sends a test message, so the WeChat server's last message must also go to lisi; a
        // report user with no WeChat link, a request without a type, and a wrong secret each give
        // the error text shown.
        JSONObject push = weixin("debug_content", "type", "3", "corpId", CORP, "secret", SECRET, "fsUser", "lisi");
        assertEquals("lisi", push.getJSONObject("messagePush").getJSONObject("push").getString("touser"));
        assertEquals("lisi", lastMessage().getString("touser"));
        assertTrue(weixin("debug_content", "type", "3", "corpId", CORP, "secret", SECRET, "fsUser", "nobody").getString("errorMsg").contains("没有对应的报表用户"));
        assertEquals("没有设置调试内容的类型", weixin("debug_content", "corpId", CORP, "secret", SECRET).getString("errorMsg"));
        assertEquals("获取Token失败，corpId或Secret设置错误", weixin("debug_content", "type", "1", "corpId", CORP, "secret", "wrong").getString("errorMsg"));

        // An app row saved straight to the database with agent id -998 makes type 3 fail to get
        // the app's WeChat id; the row is removed afterwards by its id.
        WeiXinAgent contacts = new WeiXinAgent("通讯录", CORP, "contacts-sync-secret", -998);
        contacts.setId(-1);
        FSDAOManager.createSession().saveOrUpdate(contacts);
        assertEquals("获取微信应用ID失败", weixin("debug_content", "type", "3", "corpId", CORP, "secret", "contacts-sync-secret", "fsUser", "lisi").getString("errorMsg"));
        FSDAOManager.createSession().deleteByPrimaryKey(WeiXinAgent.class, contacts.getId());
    }

    /**
     * The newest message the WeChat server received.
     */
    private static org.json.JSONObject lastMessage() {
        return TestHost.weChat.getSentMessages().get(TestHost.weChat.getSentMessages().size() - 1);
    }

    @Test
    public void debuggerRequest() throws Exception {
        // A WeChat API path is fetched and its reply returned as is, with a token; a path on the
        // report server is refused with the error text.
        JSONObject reply = weixin("debugger_req", "path", WECHAT + "gettoken?corpid=" + CORP + "&corpsecret=" + SECRET);
        assertTrue(reply.getString("access_token").length() > 0);
        assertEquals("微信Debug请求失败:只能请求微信接口地址", weixin("debugger_req", "path", SERVER + "?op=weixin&cmd=get_proxy_server").getString("errorMsg"));
    }

    @Test
    public void jsTicketAndImageData() throws Exception {
        // The ticket is returned only for the sb of a stored app, with that app's corp id; a wrong
        // sb gives 11205028.
        JSONObject ticket = weixin("get_ticket", "sb", sb);
        assertEquals(CORP, ticket.getString("corpId"));
        assertTrue(ticket.getString("jsTicket").length() > 0);
        assertEquals(11205028, weixin("get_ticket", "sb", "wrong").getInt("errorCode"));

        File jpeg = new File("target/test-env/photo.jpg");
        // Nine bytes written as a file and uploaded as an image; get_image_data must return them
        // as a data URL with the image/jpg type and the same bytes in Base64.
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Files.write(jpeg.toPath(), bytes);
        String mediaId = WeiXinRequest.uploadMedia(SECRET, "image", jpeg).getString("media_id");
        JSONArray images = new JSONArray(request(SERVER + "?op=weixin&cmd=get_image_data&sb=" + sb + "&serverId=" + mediaId));
        assertEquals("data:image/jpg;base64," + Base64.getEncoder().encodeToString(bytes), images.getJSONObject(0).getString("data"));
    }

    @Test
    public void weChatSignInIsRefusedByLicence() throws Exception {
        // A WeChat sign-in with an OAuth code must be refused with 11100016 and no report user
        // name.
        JSONObject reply = new JSONObject(request(SERVER + "?op=fs&sb=" + sb + "&code=CODE-ZHANGSAN"));
        assertEquals(11100016, reply.getInt("errorCode"));
        assertFalse(reply.has("fs_userName"));
    }

    @Test
    public void startUpSyncMatchesByMobileAfterRestart() throws Exception {
        // Matching way 1 is saved, then the host restarts, and its start-up sync must map report
        // user admin to WeChat user zhangsan, seen as the recipient of the debug push; matching is
        // then reset to 0.
        weixin("save_match_method", "matchingFsWay", "1");
        TestHost.restartHost();
        weixin("debug_content", "type", "3", "corpId", CORP, "secret", SECRET, "fsUser", "admin");
        assertEquals("zhangsan", lastMessage().getString("touser"));
        weixin("save_match_method", "matchingFsWay", "0");
    }

    @Test
    public void timedMemberSyncRunsThroughQuartz() throws Exception {
        // Turns on the timed task, then writes an app straight to the database, which the agent id
        // list does not show until a sync runs.
        weixin("save_timing_task", "executeTimingTask", "true", "timingTaskFrequencyType", "0", "timingTaskStartHour", "4", "timingTaskStartMinute", "00");
        WeiXinAgent added = new WeiXinAgent("直接写入", CORP, "approval-app-secret", 2);
        added.setId(-1);
        FSDAOManager.createSession().saveOrUpdate(added);
        assertFalse(request(SERVER + "?op=weixin&cmd=get_weixin_agentid").contains("直接写入"));
        // Runs the sync job now instead of at 4:00, then polls the agent id list up to 50 times,
        // 100 ms apart, for the new app with agent id 1000003.
        StdSchedulerFactory.getDefaultScheduler().triggerJob("synDepMemberJob", "synDepMemberGroup");
        String agentIds = "";
        for (int i = 0; i < 50 && !agentIds.contains("直接写入-1000003"); i++) {
            Thread.sleep(100);
            agentIds = request(SERVER + "?op=weixin&cmd=get_weixin_agentid");
        }
        assertTrue(agentIds, agentIds.contains("直接写入-1000003"));
        // A manual member_syn must still reply with an empty body; the added app is deleted
        // afterwards.
        assertEquals("", request(SERVER + "?op=weixin&cmd=member_syn"));
        weixin("delete_agent", "id", String.valueOf(added.getId()));
    }

    @Test
    public void tokenIsAskedOnceForRepeatedCalls() throws Exception {
        // A second call with corp id and secret, and a call with the secret only, must return the
        // same token without a new token request to the WeChat server.
        String first = WeiXinTokenUtils.getAgentToken(CORP, SECRET);
        int asked = TestHost.weChat.getTokenRequests().size();
        assertEquals(first, WeiXinTokenUtils.getAgentToken(CORP, SECRET));
        assertEquals(first, WeiXinTokenUtils.getAgentToken(SECRET));
        assertEquals(asked, TestHost.weChat.getTokenRequests().size());
    }
}
