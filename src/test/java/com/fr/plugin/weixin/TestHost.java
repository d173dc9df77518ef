package com.fr.plugin.weixin;

import com.fr.json.JSONObject;
import standin.HostServer;
import standin.wechat.WeChatServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs the stand-in host with the plug-in, and the WeChat replacement, on their default ports.
 */
public class TestHost {
    public static final String SERVER = "http://127.0.0.1:8075/WebReport/ReportServer";
    public static final String WECHAT = "http://127.0.0.1:8076/cgi-bin/";
    public static HostServer host;
    public static WeChatServer weChat;
    public static File env;
    private static final CookieManager COOKIES = new CookieManager();

    static {
        CookieHandler.setDefault(COOKIES);
    }

    /**
     * Signs a platform user in; later requests carry the session, until signOut.
     */
    public static void signIn(String user, String password) throws Exception {
        request(SERVER + "?op=fs_signin", "fr_username", user, "fr_password", password);
    }

    public static void signOut() {
        COOKIES.getCookieStore().removeAll();
    }

    /**
     * A new env seeded from stubs/env; weixin.xml is replaced when given.
     */
    public static File newEnv(String name, String weixinXml) throws Exception {
        env = new File("target/test-env/" + name).getAbsoluteFile();
        delete(env);
        HostServer.seed(new File("stubs/env"), env);
        if (weixinXml != null) {
            Files.write(new File(env, "resources/weixin.xml").toPath(), weixinXml.getBytes(StandardCharsets.UTF_8));
        }
        return env;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    public static void start(boolean withWeChat) throws Exception {
        if (withWeChat && weChat == null) {
            weChat = WeChatServer.start(new File("stubs/wechat/corps.json"), 8076);
        }
        host = HostServer.start(env, new File("plugin.xml"), 8075);
    }

    /**
     * Stops the host; the WeChat replacement keeps running, as WeChat keeps the tokens it issued.
     */
    public static void stop() throws Exception {
        if (host != null) {
            host.stop();
            host = null;
        }
    }

    /**
     * Restarts the host on the same env, as a new start of the platform.
     */
    public static void restartHost() throws Exception {
        host.stop();
        host = HostServer.start(env, new File("plugin.xml"), 8075);
    }

    /**
     * GETs the URL, or POSTs the name/value pairs as a form; the reply's text.
     */
    public static String request(String url, String... form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                body.append(i > 0 ? "&" : "").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Runs a cmd of the op=weixin service with the form's name/value pairs.
     */
    public static JSONObject weixin(String cmd, String... form) throws Exception {
        String[] all = new String[form.length + 2];
        all[0] = "cmd";
        all[1] = cmd;
        System.arraycopy(form, 0, all, 2, form.length);
        return new JSONObject(request(SERVER + "?op=weixin", all));
    }
}
