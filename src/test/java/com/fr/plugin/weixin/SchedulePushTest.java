/*
 * Checks scheduled pushes through the host's op=schedule tasks, with the host and the local WeChat
 * server on port 8076 running in this JVM. Each test builds its own env and starts the host, and
 * @After stops only the host, so the WeChat server and the messages it records carry over between
 * tests. startWithAgent puts an env into the state a push needs: one stored app, the schedule's
 * terminates linked to it, a match method and a member sync. Counts of sent messages are therefore
 * compared with the count taken before the action.
 */
package com.fr.plugin.weixin;

import com.fr.fs.dao.FSDAOManager;
import com.fr.fs.dao.properties.ScheduleDAOProperties;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.mobile.push.entity.Terminate;
import com.fr.plugin.weixin.server.web.WeiXinMessageExtensionProvider;
import com.fr.schedule.util.ScheduleDaoUtils;
import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import static com.fr.plugin.weixin.TestHost.SERVER;
import static com.fr.plugin.weixin.TestHost.WECHAT;
import static com.fr.plugin.weixin.TestHost.request;
import static com.fr.plugin.weixin.TestHost.weixin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Scheduled pushes to WeChat, through the host's schedule, the running host and the WeChat replacement.
 */
public class SchedulePushTest {

    /**
     * Stops the host after each test; the next test builds a new env before starting it again.
     */
    @After
    public void stop() throws Exception {
        TestHost.stop();
    }

    /**
     * The seeded env with the report app stored, its terminates linked, and matching by mobile.
     */
    private static void startWithAgent() throws Exception {
        // null keeps the weixin.xml seeded into the env.
        TestHost.newEnv("push", null);
        TestHost.start(true);
        weixin("create_agent", "agentArr", "[{\"agentName\":\"报表\",\"corpId\":\"wwcorp0001\",\"secret\":\"report-app-secret\"}]");
        // Links the schedule's terminates to the stored app; the push tests read that link back as
        // each terminate's agent index.
        request(SERVER + "?op=weixin&cmd=adapt_schedule_terminate");
        weixin("save_match_method", "matchingFsWay", "1");
        // The member sync fills the WeChat users that the push maps report users to.
        request(SERVER + "?op=weixin&cmd=member_syn");
    }

    /**
     * get(0) throws when no terminate has that id.
     */
    private static Terminate terminate(long id) {
        return (Terminate) FSDAOManager.createSession().listByFieldValue(Terminate.class, "id", id).get(0);
    }

    /**
     * The messages the WeChat server has received since it started, across all tests.
     */
    private static List<org.json.JSONObject> sent() {
        return TestHost.weChat.getSentMessages();
    }

    @Test
    public void pushesReachMatchedUsersAndTheWeChatCache() throws Exception {
        startWithAgent();
        // After linking, terminates 1 and 2 point at app index 1 and terminate 3 keeps -1.
        assertEquals(1, terminate(1).getAgentIndex());
        assertEquals(1, terminate(2).getAgentIndex());
        assertEquals(-1, terminate(3).getAgentIndex());

        int before = sent().size();
        // The daily task must add one news message for app 1000002, sent to zhangsan and lisi as
        // "zhangsan|lisi", whose article links through the WeChat OAuth page to an entry URL
        // carrying cmd=entry_cprurl and taskName=daily in URL-encoded form.
        request(SERVER + "?op=schedule&task=daily");
        assertEquals(before + 1, sent().size());
        org.json.JSONObject news = sent().get(before);
        assertEquals("news", news.getString("msgtype"));
        assertEquals(1000002, news.getInt("agentid"));
        assertEquals("zhangsan|lisi", news.getString("touser"));
        org.json.JSONObject article = news.getJSONObject("news").getJSONArray("articles").getJSONObject(0);
        assertEquals("销售日报", article.getString("title"));
        assertTrue(article.getString("url"), article.getString("url").startsWith("https://open.weixin.qq.com/connect/oauth2/authorize?appid=wwcorp0001&redirect_uri="));
        assertTrue(article.getString("url"), article.getString("url").contains("cmd%3Dentry_cprurl%26taskName%3Ddaily"));

        // The push keeps its message in the plug-in's list cache under "push1".
        Map<String, ?> cache = new WeiXinMessageExtensionProvider().initListMap();
        assertTrue(cache.containsKey("push1"));
        // The app-push task adds no "push3" cache entry and sends nothing to WeChat.
        request(SERVER + "?op=schedule&task=app-push");
        assertFalse(cache.containsKey("push3"));
        assertEquals(before + 1, sent().size());
    }

    @Test
    public void filePushSendsTheUploadedPdf() throws Exception {
        startWithAgent();
        // The weekly file push must send a file message to lisi; the test gets its own token and
        // downloads the media to compare it with the task's PDF, both read as UTF-8 text.
        request(SERVER + "?op=schedule&task=weekly-file");
        org.json.JSONObject file = sent().get(sent().size() - 1);
        assertEquals("file", file.getString("msgtype"));
        assertEquals("lisi", file.getString("touser"));
        String token = new JSONObject(request(WECHAT + "gettoken?corpid=wwcorp0001&corpsecret=report-app-secret")).getString("access_token");
        String media = request(WECHAT + "media/get?access_token=" + token + "&media_id=" + file.getJSONObject("file").getString("media_id"));
        assertEquals(new String(Files.readAllBytes(new File(TestHost.env, "schedule/weekly/weekly.pdf").toPath()), "UTF-8"), media);
    }

    /**
     * An old config holding accountID and secretKey must become, at start, one app named 默认应用 of
     * type 2; the TERMINATE table gains an agentIndex column, terminate 1 is linked to the new
     * app's id and terminate 3 keeps -1.
     */
    @Test
    public void oldAccountIsMigratedAtStart() throws Exception {
        TestHost.newEnv("migration", "<WeiXinConfig url=\"http://127.0.0.1:8075/WebReport/ReportServer\" proxyServer=\"http://127.0.0.1:8076\""
                + " accountID=\"wwcorp0001\" secretKey=\"report-app-secret\"/>");
        TestHost.start(true);
        JSONArray agents = weixin("get_agent").optJSONArray("agentList");
        assertEquals(1, agents.length());
        JSONObject agent = agents.optJSONObject(0);
        assertEquals("默认应用", agent.getString("agentName"));
        assertEquals(2, agent.getInt("type"));
        Connection connection = ScheduleDAOProperties.getInstance().createDatabaseConnection().createConnection();
        try {
            assertTrue(ScheduleDaoUtils.findColumnInTable("TERMINATE", "agentIndex", connection));
        } finally {
            // The connection is closed even when the column check fails.
            connection.close();
        }
        assertEquals(agent.getLong("id"), terminate(1).getAgentIndex());
        assertEquals(-1, terminate(3).getAgentIndex());
    }
}
