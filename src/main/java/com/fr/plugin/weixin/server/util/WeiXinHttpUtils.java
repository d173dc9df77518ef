/*
 * Carries the HTTP traffic between the plugin, its browser clients and the WeChat API. Servlet
 * replies come from createSuccessResponseJSONObject and the two doFail methods, which hand JSON to
 * WebUtils. Outgoing calls go through openDefaultConnection, which writes the request body and
 * returns an open connection; httpRequest reads that connection as JSON and downloadMedia reads it
 * as a Base64 image, while uploadFile builds its own multipart POST. The outgoing paths log errors
 * and return null or an empty string rather than throwing, and saveCookie stores a hash of an
 * agent secret in the browser.
 */
package com.fr.plugin.weixin.server.util;

import com.fr.general.ComparatorUtils;
import com.fr.general.FRLogger;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.third.javax.annotation.Nullable;
import com.fr.web.utils.WebUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WeiXinHttpUtils {
    private static final String TAG = "WeiXinHttpUtils";

    /**
     * Used for the request body, the multipart part header and the decoding of every response.
     */
    public static final String CHARSET_DEFAULT = "UTF-8";

    // 定义换行符
    private static final String LINE_END = "\r\n";
    // 传输数据通道的前缀
    private static final String PREFIX = "--";
    //默认超时时间设为2s
    private static int UPLOAD_TIME_OUT = 2 * 1000;
    //调用微信api读取时间设置为120s
    private static int READ_TIME_OUT = 120 * 1000;
    /**
     * Connect timeout for openDefaultConnection; uploadFile uses the much shorter UPLOAD_TIME_OUT
     * for both its connect and read limits.
     */
    private static int CONNECTION_TIME_OUT = 120 * 1000;

    private WeiXinHttpUtils() {
    }

    public static JSONObject createSuccessResponseJSONObject() throws JSONException {
        JSONObject info = JSONObject.create();
        // Carries the plugin's ok code and success status; callers may add further keys before
        // sending.
        info.put(WeiXinConstants.KEY_PLUGIN_ERROR_CODE, WeiXinConstants.ERROR_CODE_OK);
        info.put(WeiXinConstants.KEY_STATUS, WeiXinConstants.VALUE_SUCCESS);
        return info;
    }

    public static void doFailResponseWithWeiXinApiResult(
            HttpServletRequest req,
            HttpServletResponse res,
            JSONObject apiResult) throws Exception {
        JSONObject info = JSONObject.create();
        // The raw API result is nested whole under its own key and sent with the fixed API-error
        // code and message.
        info.put(WeiXinConstants.KEY_PLUGIN_WEXIN_API_ERROR, apiResult);
        WebUtils.flushFailureMessageAutoClose(req, res, WeiXinConstants.ERROR_CODE_WEIXIN_API_ERR, "调用微信API出错", info);
    }

    public static void doFailResponse(
            HttpServletRequest req,
            HttpServletResponse res,
            int errorCode,
            String message) throws Exception {
        WebUtils.flushFailureMessageAutoClose(req, res, errorCode, message);
    }

    /**
     * 上传文件
     *
     * @param url  上传路径
     * @param file 待上传的文件
     * @return 上传结果，失败时为null
     */
    @Nullable
    public static JSONObject uploadFile(String url, File file) {
        // A null or missing file returns null without any network call.
        if (file == null || !file.exists()) {
            return null;
        }
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        DataOutputStream outputStream = null;
        InputStream inputStream = null;
        JSONObject obj = null;
        // A random UUID serves as the multipart boundary, written in the Content-Type header and
        // again before and after the file part.
        String boundary = UUID.randomUUID().toString();

        try {
            URL uploadUrl = new URL(url);

            conn = (HttpURLConnection) uploadUrl.openConnection();
            // 允许输入和输出
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // 不允许缓存
            conn.setUseCaches(false);
            // 使用POST方法
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(UPLOAD_TIME_OUT);
            conn.setReadTimeout(UPLOAD_TIME_OUT);
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
            conn.setRequestProperty("Content-Length", String.valueOf(file.length()));
            outputStream = new DataOutputStream(conn.getOutputStream());
            // Builds the part header: the boundary line, a form field named "media" carrying the
            // file name, the content type, then a blank line that separates the headers from the
            // file bytes.
            StringBuilder sb = new StringBuilder();
            sb.append(PREFIX);
            sb.append(boundary);
            sb.append(LINE_END);
            sb.append("Content-Disposition: form-data; name=\"media\"; filename=\"" + file.getName() + "\"" + LINE_END);
            sb.append("Content-Type: application/octet-stream; charset=" + CHARSET_DEFAULT + LINE_END);
            sb.append(LINE_END);
            outputStream.write(sb.toString().getBytes());
            int bytes;
            inputStream = new FileInputStream(file);
            byte[] bufferOut = new byte[1024 * 8];
            while ((bytes = inputStream.read(bufferOut)) != -1) {
                outputStream.write(bufferOut, 0, bytes);
            }
            // The file bytes end with CRLF and then the closing boundary, which is the boundary
            // wrapped in "--" on both sides, for example --<uuid>-- followed by CRLF.
            outputStream.write(LINE_END.getBytes());
            byte[] endData = (PREFIX + boundary + PREFIX + LINE_END).getBytes();
            // 写入结束分隔符
            outputStream.write(endData);
            outputStream.flush();
            // 读取响应内容
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), CHARSET_DEFAULT));
            StringBuilder responseText = new StringBuilder();
            String line;
            // Response lines are joined without separators before parsing; JSON does not depend on
            // line breaks between tokens.
            while ((line = reader.readLine()) != null) {
                responseText.append(line);
            }
            obj = new JSONObject(responseText.toString());
        } catch (Exception e) {
            // Any failure, including a reply that is not JSON, is logged and leaves obj null.
            FRLogger.getLogger().error(TAG, e);
        } finally {
            // The connection is dropped and each stream that was opened is closed, whether or not
            // the upload succeeded.
            if (conn != null) {
                conn.disconnect();
            }
            if (outputStream != null) {
                closeStream(outputStream);
            }
            if (inputStream != null) {
                closeStream(inputStream);
            }
            if (reader != null) {
                closeStream(reader);
            }
        }
        return obj;
    }

    /**
     * Returns a connection whose body, if any, is already written in UTF-8 and whose output stream
     * is closed, so the caller only reads the response and must disconnect it. On failure the
     * connection is disconnected and null is returned.
     */
    public static HttpURLConnection openDefaultConnection(String url, String method, String body) {
        HttpURLConnection httpUrlConn = null;
        try {
            httpUrlConn = (HttpURLConnection) new URL(url).openConnection();
            // post方式不能使用缓存
            httpUrlConn.setDoOutput(true);
            httpUrlConn.setDoInput(true);
            httpUrlConn.setUseCaches(false);
            // 设置请求方式
            httpUrlConn.setRequestMethod(method);
            // 设置连接超时最大访问时间
            httpUrlConn.setConnectTimeout(CONNECTION_TIME_OUT);
            // 设置读取超时的访问时间
            httpUrlConn.setReadTimeout(READ_TIME_OUT);
            // 当有数据时提交数据
            if (body != null) {
                OutputStream connectionStream = httpUrlConn.getOutputStream();
                // 通过connectionStream流写参数
                connectionStream.write(body.getBytes(CHARSET_DEFAULT));
                // 写完参数后关闭流
                closeStream(connectionStream);
            }
            return httpUrlConn;
        } catch (Exception e) {
            FRLogger.getLogger().error(TAG, e);
            if (httpUrlConn != null) {
                httpUrlConn.disconnect();
            }
            return null;
        }
    }

    /**
     * 向微信服务器发请求
     *
     * @param url    请求路径
     * @param method 请求方法
     * @param body   此次请求中的参数
     * @return 返回的JSON，失败时为null
     */
    @Nullable
    public static JSONObject httpRequest(String url, String method, String body) {
        StringBuilder result = new StringBuilder();
        InputStreamReader reader = null;
        InputStream inputStream = null;
        JSONObject obj = null;
        BufferedReader bufferedReader = null;
        // A null connection from openDefaultConnection skips the read, and the method returns
        // null.
        HttpURLConnection connection = openDefaultConnection(url, method, body);
        try {
            if (connection != null) {
                // 从服务器获得一个输入流
                inputStream = connection.getInputStream();
                // 设置输入流的编码格式
                reader = new InputStreamReader(inputStream, CHARSET_DEFAULT);
                // 存入缓存区
                bufferedReader = new BufferedReader(reader);
                // 读取返回的数据
                String str;
                while ((str = bufferedReader.readLine()) != null) {
                    result.append(str);
                }
                closeStream(bufferedReader);
                closeStream(reader);
                // Parsing happens after the readers are closed; a reply that is not a JSON object
                // lands in the catch and gives null.
                obj = new JSONObject(result.toString());
            }
        } catch (Exception e) {
            FRLogger.getLogger().error(TAG, e);
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection on success and on read errors
                // alike.
                connection.disconnect();
            }
        }
        return obj;
    }

    public static String downloadMedia(String url, String method, String body) {
        HttpURLConnection httpUrlConn = openDefaultConnection(url, method, body);
        String result = "";
        try {
            if (httpUrlConn != null) {
                // 从服务器获得一个输入流
                InputStream inputStream = httpUrlConn.getInputStream();
                // Only a reply whose Content-Type header equals the image type constant is read;
                // any other reply leaves the result as the empty string.
                if (ComparatorUtils.equals(httpUrlConn.getHeaderField("Content-Type"), WeiXinConstants.CONTENT_TYPE_IMAGE)) {
                    result = WeiXinFileUtils.toBase64(inputStream);
                }
            }
        } catch (Exception e) {
            FRLogger.getLogger().error(TAG, e);
        } finally {
            if (httpUrlConn != null) {
                httpUrlConn.disconnect();
            }
        }
        return result;
    }

    /**
     * Null streams are ignored and an IOException on close is dropped, so cleanup never interrupts
     * the caller.
     */
    private static void closeStream(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {

        }
    }

    public static void saveCookie(HttpServletRequest request, HttpServletResponse response, String secret) {
        // 浏览器只拿到校验值，不拿到密钥；WeiXinAgentUtils.getAgentByCheckMD5 可由校验值找到应用
        String checkValue = WeiXinUtils.MD5("weixin" + secret);
        // Each incoming cookie named "secret" is overwritten and sent back. A new one is created
        // only when none exists, so duplicates in the request each get the new value.
        Cookie[] cookies = request.getCookies();
        boolean found = false;
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (ComparatorUtils.equals(cookie.getName(), "secret")) {
                    cookie.setValue(checkValue);
                    restrictCookie(request, cookie);
                    response.addCookie(cookie);
                    found = true;
                }
            }
        }
        if (!found) {
            Cookie cookie = new Cookie("secret", checkValue);
            restrictCookie(request, cookie);
            response.addCookie(cookie);
        }
    }

    private static void restrictCookie(HttpServletRequest request, Cookie cookie) {
        cookie.setHttpOnly(true);
        // HttpOnly keeps the cookie away from page scripts. The Secure flag is set only when the
        // current request arrived over a secure channel.
        cookie.setSecure(request.isSecure());
    }
}
