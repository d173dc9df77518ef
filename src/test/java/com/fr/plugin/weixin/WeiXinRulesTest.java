/*
 * Unit tests for the WeiXin plug-in that run against stub host classes and need no running server
 * or WeChat. They cover reading and writing back weixin.xml, the JSON of text and news messages,
 * the URL, sign and version helpers, corp-scoped equality of departments, tags and users, and
 * paging and keyword search of users. readWeiXinXml is the shared setup: each call overwrites one
 * weixin.xml in a fixed folder and sets the env again. The tests expect
 * WeiXinManager.getInstance() to return a manager read from the newest file. So inside a test, the
 * order of these calls decides which config the next assertions see.
 */
package com.fr.plugin.weixin;

import com.fr.base.FRContext;
import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.WeiXinManager;
import com.fr.plugin.weixin.server.config.WeiXinTimingTaskInfoConfig;
import com.fr.plugin.weixin.server.entity.WeiXinDepartment;
import com.fr.plugin.weixin.server.entity.WeiXinFilterUser;
import com.fr.plugin.weixin.server.entity.WeiXinTag;
import com.fr.plugin.weixin.server.entity.WeiXinUser;
import com.fr.plugin.weixin.server.entity.msg.WeiXinNewsMessage;
import com.fr.plugin.weixin.server.entity.msg.WeiXinTextMessage;
import com.fr.plugin.weixin.server.util.WeiXinUtils;
import org.junit.Test;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The plug-in's own rules that need no running host or WeChat.
 */
public class WeiXinRulesTest {

    /**
     * Writes the XML to target/test-env/rules/resources/weixin.xml, creating the folders if needed
     * and replacing the file from the previous call. setCurrentEnv then makes a new Env and fires
     * GeneralContext.fireEnvChanged. The test relies on that event so that getInstance reflects
     * the file just written.
     */
    private static WeiXinManager readWeiXinXml(String xml) throws Exception {
        File env = new File("target/test-env/rules").getAbsoluteFile();
        new File(env, "resources").mkdirs();
        Files.write(new File(env, "resources/weixin.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        FRContext.setCurrentEnv(env.getPath());
        return WeiXinManager.getInstance();
    }

    @Test
    public void weixinXmlIsReadAndWrittenBack() throws Exception {
        // Without matchingFSWay, isUserSameWithFS="true" is expected to give way 0 and "false" way
        // 2. An explicit matchingFSWay="1" wins over the flag.
        assertEquals(0, readWeiXinXml("<WeiXinConfig isUserSameWithFS=\"true\"/>").getMemberManagementConfig().getMatchingFSWay());
        assertEquals(2, readWeiXinXml("<WeiXinConfig isUserSameWithFS=\"false\"/>").getMemberManagementConfig().getMatchingFSWay());
        assertEquals(1, readWeiXinXml("<WeiXinConfig isUserSameWithFS=\"true\" matchingFSWay=\"1\"/>").getMemberManagementConfig().getMatchingFSWay());

        // The url here carries "?op=fs", and the nested MemberManagementConfig and TimingTaskInfo
        // elements must be read as well.
        WeiXinManager manager = readWeiXinXml("<WeiXinConfig url=\"http://h:1/WebReport/ReportServer?op=fs\" proxyServer=\"http://p\" token=\"t\">"
                + "<MemberManagementConfig matchingFSWay=\"3\" dataSet=\"ds\" dataSetFsUserNameColumn=\"0\" dataSetWeiXinUserIdColumn=\"1\"/>"
                + "<TimingTaskInfo excuteTimingTask=\"true\" timingTaskFrequencyType=\"1\" timingTaskStartDay=\"6\" timingTaskStartHour=\"3\" timingTaskStartMinute=\"15\"/>"
                + "</WeiXinConfig>");
        // The query part of the configured url is expected to be dropped, leaving the bare
        // ReportServer address.
        assertEquals("http://h:1/WebReport/ReportServer", manager.getUrl());
        assertEquals("t", manager.getToken());
        assertEquals("ds", manager.getMemberManagementConfig().getDataSet());
        assertEquals(1, manager.getMemberManagementConfig().getDataSetWeiXinUserIdColumn());
        // timingTaskStartDay="6" is expected to map to Week.SATURDAY, whose day name is "SAT".
        assertEquals(WeiXinTimingTaskInfoConfig.Week.SATURDAY, manager.getTimingTaskInfo().getTimingTaskStartDay());
        assertEquals("SAT", manager.getTimingTaskInfo().getTimingTaskStartDay().getDayName());

        // The stub Env serializes the manager through writeXML into resources/<fileName()> in the
        // same folder. It returns false if anything throws.
        assertTrue(FRContext.getCurrentEnv().writeResource(manager));
        // Setting the same path again fires the env-changed event once more, so the manager on the
        // next line is read from the file just written.
        FRContext.setCurrentEnv(FRContext.getCurrentEnv().getPath());
        WeiXinManager again = WeiXinManager.getInstance();
        assertEquals("http://h:1/WebReport/ReportServer", again.getUrl());
        assertEquals("http://p", again.getProxyServer());
        assertEquals("t", again.getToken());
        // These checks show the write kept values that were never asserted before the write: the
        // proxy server, column 0, the timing flag and minute "15".
        assertEquals(3, again.getMemberManagementConfig().getMatchingFSWay());
        assertEquals(0, again.getMemberManagementConfig().getDataSetFsUserNameColumn());
        assertTrue(again.getTimingTaskInfo().isExecuteTimingTask());
        assertEquals("15", again.getTimingTaskInfo().getTimingTaskStartMinute());
        assertEquals(WeiXinTimingTaskInfoConfig.Week.SATURDAY, again.getTimingTaskInfo().getTimingTaskStartDay());
    }

    @Test
    public void messagesBecomeWeiXinJson() throws Exception {
        WeiXinTextMessage text = new WeiXinTextMessage(1000002, "你好");
        text.setToUser("a|b");
        JSONObject json = text.createMessageJSONObject();
        assertEquals("text", json.getString("msgtype"));
        assertEquals(1000002, json.getLong("agentid"));
        assertEquals("你好", json.getJSONObject("text").getString("content"));
        assertEquals("a|b", json.getString("touser"));
        // Only a user recipient was set, so no toparty key may appear.
        assertFalse(json.has("toparty"));

        WeiXinNewsMessage.Article article = new WeiXinNewsMessage.Article("标题", "http://u", "内容");
        WeiXinNewsMessage news = new WeiXinNewsMessage(1, new ArrayList<WeiXinNewsMessage.Article>(Collections.singletonList(article)));
        news.setToTag("1");
        org.json.JSONObject plain = news.createMessageJSONObject().getJSONObject("news").getJSONArray("articles").getJSONObject(0);
        assertEquals("http://u", plain.getString("url"));
        // picurl is left out while the article has no picture.
        assertFalse(plain.has("picurl"));
        article.setPicUrl("http://pic");
        // The picture is set after the message was built, yet the next call includes it. This
        // shows the JSON is rebuilt from the article on each call.
        assertEquals("http://pic", news.createMessageJSONObject().getJSONObject("news").getJSONArray("articles").getJSONObject(0).getString("picurl"));

        // With no touser, toparty or totag, building the JSON must throw IllegalArgumentException.
        // fail throws an AssertionError, which this catch does not swallow, so the test fails if
        // nothing is thrown.
        try {
            new WeiXinTextMessage(1, "x").createMessageJSONObject();
            fail("a message without recipients must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void utilsRules() throws Exception {
        // The OAuth redirect is built from the configured server url, so one must be set first.
        readWeiXinXml("<WeiXinConfig url=\"http://h:1/WebReport/ReportServer\"/>");
        // The expected sign is the MD5 of "weixin" followed by the id 7 passed below.
        String sb = WeiXinUtils.MD5("weixin7");
        // redirect_uri is encoded inside the OAuth URL, so the URL is decoded before comparing.
        // Type 1 with a null path is expected to lead to the platform (op=fs) with
        // weixin_redirect_uri_identifier=spec.
        String platform = URLDecoder.decode(WeiXinUtils.createOAuthUrlWithId("corp", 7, 1, null), "UTF-8");
        assertTrue(platform, platform.startsWith("https://open.weixin.qq.com/connect/oauth2/authorize?appid=corp&redirect_uri="
                + "http://h:1/WebReport/ReportServer?op=fs&sb=" + sb + "&weixin_redirect_uri_identifier=spec&"));
        // Type 2 is expected to choose reportlet for a .cpt path and formlet for a .frm path, both
        // with op=h5.
        assertTrue(URLDecoder.decode(WeiXinUtils.createOAuthUrlWithId("corp", 7, 2, "a/b.cpt"), "UTF-8").contains("ReportServer?reportlet=a/b.cpt&op=h5&sb=" + sb));
        assertTrue(URLDecoder.decode(WeiXinUtils.createOAuthUrlWithId("corp", 7, 2, "a/b.frm"), "UTF-8").contains("ReportServer?formlet=a/b.frm&op=h5&sb=" + sb));

        // A sign is expected to be accepted if it equals MD5("weixin"+id) or MD5("weixin"+secret).
        // The sign made for id 7 fails against id 8 because it matches neither.
        assertTrue(WeiXinUtils.checkSbCompact(sb, "secret", "7"));
        assertTrue(WeiXinUtils.checkSbCompact(WeiXinUtils.MD5("weixinsecret"), "secret", "7"));
        assertFalse(WeiXinUtils.checkSbCompact(sb, "secret", "8"));

        // Only host and port are compared, and the query is ignored. A different port fails, and
        // so does an empty allowed domain.
        assertTrue(WeiXinUtils.checkRedirectDomain("http://h:1/x?y=1", "h:1"));
        assertFalse(WeiXinUtils.checkRedirectDomain("http://h:1/x", "h:2"));
        assertFalse(WeiXinUtils.checkRedirectDomain("http://h/x", ""));

        // The sign is reversed from compareTo: positive means the first version is older. "1.2"
        // against "1.2.1" gives 1, so the longer version counts as newer. "9.0" against "10.0"
        // being positive shows the parts are compared as numbers, not as text.
        assertEquals(0, WeiXinUtils.compareVersion("1.2", "1.2"));
        assertTrue(WeiXinUtils.compareVersion("1.2", "1.3") > 0);
        assertTrue(WeiXinUtils.compareVersion("1.3", "1.2") < 0);
        assertEquals(1, WeiXinUtils.compareVersion("1.2", "1.2.1"));
        assertEquals(-1, WeiXinUtils.compareVersion("1.2.1", "1.2"));
        assertTrue(WeiXinUtils.compareVersion("9.0", "10.0") > 0);

        Map<String, String> query = WeiXinUtils.getQueryMap("appid=c&sb=s");
        assertEquals("c", query.get("appid"));
        assertEquals("s", query.get("sb"));
        // Each pair splits at its first "=", so the value keeps its own "?" and "=". A key without
        // "=" maps to "".
        query = WeiXinUtils.getQueryMap("redirect_uri=http://h/x?op=fs&flag");
        assertEquals("http://h/x?op=fs", query.get("redirect_uri"));
        assertEquals("", query.get("flag"));
        // Each value is expected to be URL-encoded, so "b=c" becomes "b%3Dc", and a bare key gets
        // a trailing "=".
        assertEquals("http://h/x?a=b%3Dc&flag=", WeiXinUtils.encodeQueryInUrl("http://h/x?a=b=c&flag"));
    }

    /**
     * Builds a user with exactly one department, held in a mutable list.
     */
    private static WeiXinUser user(String id, String name, String mobile, String department) {
        WeiXinUser user = new WeiXinUser();
        user.setUserId(id);
        user.setName(name);
        user.setMobile(mobile);
        user.setDepNameList(new ArrayList<String>(Collections.singletonList(department)));
        return user;
    }

    /**
     * The same department, tag and user id in two corps, e.g. each corp's root department 1.
     */
    @Test
    public void departmentsTagsAndUsersAreEqualOnlyWithinOneCorp() throws Exception {
        // Row i holds a department, a tag and a user, all with id 1 or "zhangsan", in corps[i].
        // Rows 0 and 1 share corp "wwa"; row 2 is in "wwb".
        Object[][] inCorps = new Object[3][];
        String[] corps = {"wwa", "wwa", "wwb"};
        for (int i = 0; i < corps.length; i++) {
            WeiXinDepartment department = new WeiXinDepartment();
            department.setDepId(1);
            department.setCorpId(corps[i]);
            WeiXinTag tag = new WeiXinTag();
            tag.setId(1);
            tag.setCorpId(corps[i]);
            WeiXinUser user = user("zhangsan", "张三", "138001", "总部");
            user.setCorpId(corps[i]);
            inCorps[i] = new Object[]{department, tag, user};
        }
        // kind indexes the column (0 department, 1 tag, 2 user). Within one corp the objects must
        // be equal with equal hash codes, and across corps they must differ.
        for (int kind = 0; kind < 3; kind++) {
            assertEquals(inCorps[0][kind], inCorps[1][kind]);
            assertEquals(inCorps[0][kind].hashCode(), inCorps[1][kind].hashCode());
            assertFalse(inCorps[0][kind].equals(inCorps[2][kind]));
        }
    }

    @Test
    public void filterUserPagesAndMatchesKeyword() throws Exception {
        List<WeiXinUser> users = Arrays.asList(user("zhangsan", "张三", "138001", "销售部"),
                user("lisi", "李四", "138002", "研发部"), user("wangwu", "Wang", "139003", "销售部"));
        // Of three users, start index 1 with count 10 leaves the last two, and count 1 leaves only
        // lisi. A start of 5 (past the end) or -1 must give an empty list.
        assertEquals(2, new WeiXinFilterUser().startIdx(1).count(10).filterUsers(users).search().size());
        assertEquals("lisi", new WeiXinFilterUser().startIdx(1).count(1).filterUsers(users).search().get(0).getUserId());
        assertTrue(new WeiXinFilterUser().startIdx(5).filterUsers(users).search().isEmpty());
        assertTrue(new WeiXinFilterUser().startIdx(-1).filterUsers(users).search().isEmpty());

        // "138" is expected to match the mobiles 138001 and 138002, and "WANG" is expected to
        // match regardless of case.
        assertEquals(2, new WeiXinFilterUser().keyWord("138").filterUsers(users).search().size());
        assertEquals("wangwu", new WeiXinFilterUser().keyWord("WANG").filterUsers(users).search().get(0).getUserId());
        // The full department name 销售部 matches two users, but its prefix 销售 matches none. So a
        // department keyword must match the whole name, while a mobile may match on a part.
        assertEquals(2, new WeiXinFilterUser().keyWord("销售部").filterUsers(users).search().size());
        assertTrue(new WeiXinFilterUser().keyWord("销售").filterUsers(users).search().isEmpty());
    }
}
