/*
 * Checks the op=weixin commands that work without a WeChat server, by sending HTTP requests to the
 * host started once for the class. The class builds one env whose weixin.xml holds a callback
 * token, an AES key and an account id, starts the host without the local WeChat server, and stops
 * it after all tests. Tests that change the report server, match method or proxy write the earlier
 * value back, since later tests read the same config. The callback test encrypts and signs an echo
 * string itself, with the helpers at the end, to check the host's decrypt and signature check.
 */
package com.fr.plugin.weixin;

import com.fr.fs.dao.FSDAOManager;
import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.WeiXinManagementUserRelation;
import com.fr.plugin.weixin.server.util.WeiXinUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.impl.StdSchedulerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.File;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import static com.fr.plugin.weixin.TestHost.SERVER;
import static com.fr.plugin.weixin.TestHost.request;
import static com.fr.plugin.weixin.TestHost.weixin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The op=weixin commands that need no WeChat, through the running host.
 */
public class HostCommandsTest {
    /**
     * The 32-byte AES key used both to build the config's aesKey and to encrypt the callback echo;
     * startHost fills it with byte i*7 before anything reads it.
     */
    private static final byte[] AES_KEY = new byte[32];
    private static String encodingAesKey;

    /**
     * Runs before any test, so every test sees the same env and config.
     */
    @BeforeClass
    public static void startHost() throws Exception {
        for (int i = 0; i < AES_KEY.length; i++) {
            AES_KEY[i] = (byte) (i * 7);
        }
        // Base64 of 32 bytes is 44 characters ending in "=", so keeping the first 43 gives the key
        // text the config holds without the padding.
        encodingAesKey = Base64.getEncoder().encodeToString(AES_KEY).substring(0, 43);
        // The token, key and accountID given here are the ones callbackUrlCheckEchoesDecryptedText
        // signs and encrypts with.
        TestHost.newEnv("commands", "<WeiXinConfig url=\"http://127.0.0.1:8075/WebReport/ReportServer\" proxyServer=\"http://127.0.0.1:8076\""
                + " token=\"callbacktoken\" aesKey=\"" + encodingAesKey + "\" accountID=\"wwlegacy\"/>");
        // false: no local WeChat server is started for these tests.
        TestHost.start(false);
    }

    @AfterClass
    public static void stopHost() throws Exception {
        TestHost.stop();
    }

    /**
     * Saving a URL that carries "?op=fs" must keep only the part before the query, both in the
     * reply of get_report_server and in weixin.xml on disk.
     */
    @Test
    public void reportServerDropsQuery() throws Exception {
        assertEquals(0, weixin("save_report_server", "reportServer", "http://report.test:8075/WebReport/ReportServer?op=fs").getInt("errorCode"));
        assertEquals("http://report.test:8075/WebReport/ReportServer", weixin("get_report_server").getString("reportServerUrl"));
        String xml = new String(Files.readAllBytes(new File(TestHost.env, "resources/weixin.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("url=\"http://report.test:8075/WebReport/ReportServer\""));
        weixin("save_report_server", "reportServer", "http://127.0.0.1:8075/WebReport/ReportServer");
    }

    /**
     * Way 3 keeps the data set, its column settings and shows 3 on the debugger page; saving way 1
     * with the same fields clears the data set to "" and dataSetFsName to -1.
     */
    @Test
    public void matchMethodKeepsDataSetOnlyForWayThree() throws Exception {
        weixin("save_match_method", "matchingFsWay", "3", "dataSet", "wxusers", "dataSetFsName", "0", "dataSetUserId", "1");
        JSONObject way = weixin("get_match_method");
        assertEquals(3, way.getInt("matchingFsWay"));
        assertEquals("wxusers", way.getString("dataSet"));
        assertEquals(1, way.getInt("dataSetUserId"));
        assertTrue(request(SERVER + "?op=weixin&cmd=debugger").contains("<span id=\"matchingFsWay\">3</span>"));

        weixin("save_match_method", "matchingFsWay", "1", "dataSet", "wxusers", "dataSetFsName", "0", "dataSetUserId", "1");
        way = weixin("get_match_method");
        assertEquals(1, way.getInt("matchingFsWay"));
        assertEquals("", way.getString("dataSet"));
        assertEquals(-1, way.getInt("dataSetFsName"));
        // Resets matching to 0 for the other tests.
        weixin("save_match_method", "matchingFsWay", "0");
    }

    /**
     * Frequency 0 gives a daily cron "0 30 3 ? * *" from hour 3 and minute 30; frequency 1 with
     * start day 6 gives a weekly cron on SAT, and the minute text "05" is kept as sent.
     */
    @Test
    public void timingTaskIsSavedAndScheduled() throws Exception {
        weixin("save_timing_task", "executeTimingTask", "true", "timingTaskFrequencyType", "0", "timingTaskStartHour", "3", "timingTaskStartMinute", "30");
        JSONObject task = weixin("get_timing_task");
        assertTrue(task.getBoolean("executeTimingTask"));
        assertEquals("3", task.getString("timingTaskStartHour"));
        assertEquals("0 30 3 ? * *", cron());

        weixin("save_timing_task", "executeTimingTask", "true", "timingTaskFrequencyType", "1", "timingTaskStartDay", "6",
                "timingTaskStartHour", "22", "timingTaskStartMinute", "05");
        task = weixin("get_timing_task");
        assertEquals(1, task.getInt("timingTaskFrequencyType"));
        assertEquals(6, task.getInt("timingTaskStartDay"));
        assertEquals("0 05 22 ? * SAT", cron());
    }

    /**
     * Reads the cron of the trigger the host registered in this JVM's default Quartz scheduler, so
     * it only works while the host runs in the same process.
     */
    private static String cron() throws Exception {
        return ((CronTrigger) StdSchedulerFactory.getDefaultScheduler().getTrigger("synDepMemberTrigger", "synDepMemberTriggerGroup")).getCronExpression();
    }

    /**
     * sb is the MD5 of "weixin" plus the app id 5; platform 1 links to op=fs, while platform 2
     * uses reportlet for a .cpt file and formlet for a .frm file, both with op=h5. The links are
     * URL-decoded before they are compared.
     */
    @Test
    public void entryUrlForPlatformReportAndForm() throws Exception {
        String sb = WeiXinUtils.MD5("weixin5");
        String platform = URLDecoder.decode(weixin("create_entry_url", "corpId", "wwcorp0001", "id", "5", "platform", "1").getString("oauthUrl"), "UTF-8");
        assertTrue(platform, platform.startsWith("https://open.weixin.qq.com/connect/oauth2/authorize?appid=wwcorp0001&redirect_uri="
                + "http://127.0.0.1:8075/WebReport/ReportServer?op=fs&sb=" + sb));
        String report = URLDecoder.decode(weixin("create_entry_url", "corpId", "wwcorp0001", "id", "5", "platform", "2", "fileName", "demo/sales.cpt").getString("oauthUrl"), "UTF-8");
        assertTrue(report, report.contains("ReportServer?reportlet=demo/sales.cpt&op=h5&sb=" + sb));
        String form = URLDecoder.decode(weixin("create_entry_url", "corpId", "wwcorp0001", "id", "5", "platform", "2", "fileName", "demo/board.frm").getString("oauthUrl"), "UTF-8");
        assertTrue(form, form.contains("ReportServer?formlet=demo/board.frm&op=h5&sb=" + sb));
    }

    /**
     * The licence check refuses, and the expired command replies with the locale text given here.
     */
    @Test
    public void licenceIsRefusedAndExpiredGivesLocaleText() throws Exception {
        assertFalse(weixin("check_license").getBoolean("authorizedLicense"));
        assertEquals("微信集成插件已过期，请联系管理员", weixin("expired").getString("errorMsg"));
    }

    @Test
    public void proxyServerIsSaved() throws Exception {
        // Saves another proxy address, reads it back, then writes the port-8076 address back.
        weixin("save_proxy_server", "proxyServer", "http://127.0.0.1:9999");
        assertEquals("http://127.0.0.1:9999", weixin("get_proxy_server").getString("proxyServer"));
        weixin("save_proxy_server", "proxyServer", "http://127.0.0.1:8076");
    }

    @Test
    public void userRelationIsAddedThenUpdated() throws Exception {
        // Without a session the save is refused with error code 11205036.
        TestHost.signOut();
        assertEquals(11205036, weixin("saveUserRelation", "weiXinUser", "wx-rel", "fsUser", "admin").getInt("errorCode"));
        TestHost.signIn("admin", "admin123");
        long id = weixin("saveUserRelation", "weiXinUser", "wx-rel", "fsUser", "admin").getLong("id");
        assertTrue(id > 0);
        // Passing the id of the saved row updates that row instead of adding one, so the database
        // still holds one relation for wx-rel, now with fsUser lisi.
        assertEquals(id, weixin("saveUserRelation", "weiXinUser", "wx-rel", "fsUser", "lisi", "id", String.valueOf(id)).getLong("id"));
        List relations = FSDAOManager.createSession().listByFieldValue(WeiXinManagementUserRelation.class, "weiXinUser", "wx-rel");
        assertEquals(1, relations.size());
        assertEquals("lisi", ((WeiXinManagementUserRelation) relations.get(0)).getFsUser());
    }

    /**
     * A request with echostr is a callback URL check: with a signature made from the configured
     * token the host replies with the decrypted text, and with a signature from another token the
     * reply is empty.
     */
    @Test
    public void callbackUrlCheckEchoesDecryptedText() throws Exception {
        String echo = encrypt("echo-1234", "wwlegacy");
        String timestamp = "1700000000";
        String nonce = "n0nce";
        String url = SERVER + "?op=weixin&timestamp=" + timestamp + "&nonce=" + nonce + "&echostr=" + URLEncoder.encode(echo, "UTF-8");
        assertEquals("echo-1234", request(url + "&msg_signature=" + signature("callbacktoken", timestamp, nonce, echo)));
        assertEquals("", request(url + "&msg_signature=" + signature("othertoken", timestamp, nonce, echo)));
    }

    /**
     * Builds the plain text as 16 bytes left at zero, the message length as a 4-byte big-endian
     * int, the message and the receive id, pads it to a multiple of 32, then AES-CBC encrypts it
     * with the first 16 key bytes as IV. For "echo-1234" and "wwlegacy": 16+4+9+8 = 37 bytes, 37 %
     * 32 = 5, so pad = 27 bytes of value 27 give 64 bytes.
     */
    private static String encrypt(String message, String receiveId) throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        plain.write(new byte[16]);
        plain.write(ByteBuffer.allocate(4).putInt(message.getBytes(StandardCharsets.UTF_8).length).array());
        plain.write(message.getBytes(StandardCharsets.UTF_8));
        plain.write(receiveId.getBytes(StandardCharsets.UTF_8));
        // When the length is already a multiple of 32 this gives a full 32-byte block of padding
        // rather than none.
        int pad = 32 - plain.size() % 32;
        for (int i = 0; i < pad; i++) {
            plain.write(pad);
        }
        // NoPadding, because the padding above is added by hand.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(Arrays.copyOf(AES_KEY, 16)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.toByteArray()));
    }

    /**
     * Sorts the token, timestamp, nonce and encrypted text, joins them with no separator, and
     * returns the SHA-1 digest as lowercase hex, two digits per byte.
     */
    private static String signature(String... parts) throws Exception {
        // Sorts the varargs array in place; each call passes its own array.
        Arrays.sort(parts);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(String.join("", parts).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * The op=fs page must link the plug-in's script and style and show the 微信管理 entry, and each
     * linked resource, plus the custom API script, must be served with its content.
     */
    @Test
    public void platformPageLoadsModuleScriptAndStyle() throws Exception {
        String page = request(SERVER + "?op=fs");
        assertTrue(page, page.contains("<script src=\"ReportServer?op=resource&resource=com/fr/plugin/weixin/dist/js/weiXin.min.js\">"));
        assertTrue(page, page.contains("href=\"ReportServer?op=resource&resource=com/fr/plugin/weixin/dist/style/weiXin.min.css\""));
        assertTrue(page, page.contains("微信管理"));
        assertTrue(request(SERVER + "?op=resource&resource=com/fr/plugin/weixin/dist/js/weiXin.min.js").contains("op=weixin"));
        assertTrue(request(SERVER + "?op=resource&resource=com/fr/plugin/weixin/dist/style/weiXin.min.css").contains("{"));
        assertTrue(request(SERVER + "?op=resource&resource=com/fr/plugin/weixin/dist/js/weiXinCustomApi.min.js").contains("get_ticket"));
    }
}
