/*
 * Helpers for a WeChat integration of the report server's platform. They build WeChat OAuth
 * authorization URLs and entry links that carry an "sb" token, an uppercase hex MD5 of "weixin"
 * plus an agent id or secret, which checkSbCompact later accepts. They also parse and re-encode
 * URLs, sign JS-SDK requests with SHA-1, compare version strings, and schedule the Quartz
 * member-sync job. Most URL builders start from the base URL held by the WeiXinManager singleton,
 * with its query cut off. login2Fs and generateMobileFsUserNameRelation work on platform users
 * through the UserControl singleton.
 */
package com.fr.plugin.weixin.server.util;

import com.fr.fs.base.entity.User;
import com.fr.fs.base.entity.UserInfo;
import com.fr.fs.control.UserControl;
import com.fr.fs.privilege.base.FServicePrivilegeLoader;
import com.fr.fs.privilege.entity.DaoFSAuthentication;
import com.fr.fs.web.ShowType;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.general.ComparatorUtils;
import com.fr.general.FRLogger;
import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.plugin.weixin.server.WeiXinManager;
import com.fr.plugin.weixin.server.WeiXinSynMemberJob;
import com.fr.plugin.weixin.server.config.WeiXinTimingTaskInfoConfig;
import com.fr.plugin.weixin.server.entity.WeiXinAgent;
import com.fr.privilege.session.PrivilegeInfoSessionMananger;
import com.fr.stable.CodeUtils;
import com.fr.stable.StringUtils;
import com.fr.third.javax.annotation.Nullable;
import com.fr.third.org.quartz.CronTrigger;
import com.fr.third.org.quartz.JobDetail;
import com.fr.third.org.quartz.Scheduler;
import com.fr.third.org.quartz.impl.StdSchedulerFactory;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class WeiXinUtils {
    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private WeiXinUtils() {

    }

    public static String createOAuthUrlWithId(String appId, long userId, int type, @Nullable String fileName) {
        // The id becomes a decimal string, so the token is MD5("weixin" + id), which is the first
        // form checkSbCompact tests.
        return createOAuthUrlWithSecret(appId, String.valueOf(userId), type, fileName);
    }

    public static String createOAuthUrlWithSecret(String appId, String secret, int type, @Nullable String fileName) {
        // The token is the uppercase hex MD5 of the text "weixin" followed by the secret; for
        // example, secret "7" hashes "weixin7".
        String sb = MD5("weixin" + secret);
        String url = WeiXinManager.getInstance().getUrl();
        // Any existing query is dropped, the same way getRealUrl does it, so the op and sb
        // parameters below start a fresh query.
        if (url != null && url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url != null) {
            if (type == WeiXinConstants.WEIXIN_PLATFORM) {
                url = url + "?op=fs&sb=" + sb;
            } else if (type == WeiXinConstants.WEIXIN_REPORTLET) {
                // For the reportlet type, fileName must be non-null and contain a dot, because
                // substring(-1) throws when there is none. The text from the last dot picks the
                // parameter: "a/b.cpt" uses reportlet, while "a/b.frm" or any other suffix uses
                // formlet.
                if (ComparatorUtils.equals(fileName.substring(fileName.lastIndexOf(".")), ".cpt")) {
                    url = url + "?reportlet=" + fileName + "&op=h5&sb=" + sb;
                } else {
                    //表单使用formlet参数
                    url = url + "?formlet=" + fileName + "&op=h5&sb=" + sb;
                }
            }
        }
        // The separator identifier is appended before encoding, so it travels inside the redirect
        // address; dealWithWeiXinRedirectUri uses it as the end marker of that address.
        String encodeUrl = CodeUtils.encodeURIComponent(url + WeiXinConstants.WEIXIN_SEPERATE_IDENTIFIER);
        // BASE_OAUTH_URL is filled in order, first with the app id and then with the encoded
        // redirect URL.
        return String.format(WeiXinConstants.BASE_OAUTH_URL, appId, encodeUrl);
    }

    public static boolean checkSbCompact(String sb, String secret, String id) {
        // A token built from either the id or the secret is accepted, matching the two URL
        // builders above.
        if (ComparatorUtils.equals(sb, MD5("weixin" + id)) || ComparatorUtils.equals(sb, MD5("weixin" + secret))) {
            return true;
        }
        return false;
    }

    public static String[] getSuffixByAttachType(int attachType) {
        // Two slots are returned. The second is filled only for WORD (doc, then docx), and an
        // unknown type leaves both null.
        String[] suffix = new String[2];
        switch (attachType) {
            case WeiXinConstants.AttachType.CPR:
                suffix[0] = WeiXinConstants.Suffix.CPR;
                break;
            case WeiXinConstants.AttachType.EXCEL_03:
                suffix[0] = WeiXinConstants.Suffix.XLS;
                break;
            case WeiXinConstants.AttachType.EXCEL_07:
                suffix[0] = WeiXinConstants.Suffix.XLSX;
                break;
            case WeiXinConstants.AttachType.WORD:
                suffix[0] = WeiXinConstants.Suffix.DOC;
                suffix[1] = WeiXinConstants.Suffix.DOCX;
                break;
            case WeiXinConstants.AttachType.PDF:
                suffix[0] = WeiXinConstants.Suffix.PDF;
                break;
            default:
        }
        return suffix;
    }

    public static String getRealUrl(String url) {
        // The URL is cut at the first '?'; a null URL is returned as null.
        if (url != null && url.contains("?")) {
            return url.substring(0, url.indexOf("?"));
        }
        return url;
    }

    public static String getUrlWithTopLevelDomainWithoutProtocol(String url) throws MalformedURLException {
        if (!StringUtils.isEmpty(url)) {
            // A URL without a protocol makes this throw MalformedURLException.
            URL netURL = new URL(url);
            String host = netURL.getHost();
            int port = netURL.getPort();
            String result = "";
            if (StringUtils.isNotEmpty(host)) {
                result += host;
            }
            if (port != -1) {
                result += (":" + port);
            }
            return result;
        }
        return "";
    }

    public static Map<String, String> getURLQueryMap(String url) throws MalformedURLException {
        // getQuery returns null when the URL has no query, and the split in getQueryMap then
        // throws NullPointerException.
        String query = (new URL(url)).getQuery();
        return getQueryMap(query);
    }

    public static Map<String, String> getQueryMap(String query) {
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<String, String>();
        for (String param : params) {
            // The split is at the first '=' only, so "a=b=c" maps a to "b=c" and a bare "flag"
            // maps to "". Duplicate names keep the last value, and values stay undecoded.
            String[] pair = param.split("=", 2);
            String name = pair[0];
            String value = pair.length > 1 ? pair[1] : "";
            map.put(name, value);
        }
        return map;
    }

    public static String getDecodeUrlString(String warnUrlStr) throws UnsupportedEncodingException {
        return URLDecoder.decode(warnUrlStr, "utf-8");
    }

    public static String getSignature(String url, String nonceStr, String timestamp, String jsapiTicket) throws Exception {
        // The URL is decoded first, so the hash covers the plain address.
        url = URLDecoder.decode(url, "UTF-8");
        // The fields are joined in the order jsapi_ticket, noncestr, timestamp, url, and the
        // digest comes back as uppercase hex from toHex.
        String str = "jsapi_ticket=" + jsapiTicket + "&noncestr=" +
                nonceStr + "&timestamp=" + timestamp + "&url=" + url;
        MessageDigest crypt = MessageDigest.getInstance("SHA-1");
        crypt.reset();
        crypt.update(str.getBytes("UTF-8"));
        return toHex(crypt.digest());
    }

    /**
     * 比较两个版本号
     *
     * @param oldVersion 低版本号
     * @param newVersion 高版本号
     * @return newVersion较大返回正数，相等返回0，否则返回负数
     */
    public static int compareVersion(String oldVersion, String newVersion) {
        //比较的结果
        int res = 0;
        // If either version is null, the result is 0, the same as for equal versions.
        if (oldVersion == null || newVersion == null) {
            return res;
        }

        // Identical strings skip the loop and return 0.
        if (!oldVersion.equals(newVersion)) {
            String[] verArr1 = oldVersion.split("\\.");
            String[] verArr2 = newVersion.split("\\.");
            int minLen = Math.min(verArr1.length, verArr2.length);
            for (int i = 0; i < minLen; i++) {
                //比较verArr1[i] 与 verArr2[i]，都是数字时按数值比较
                int diff = verArr1[i].matches("\\d+") && verArr2[i].matches("\\d+")
                        ? new BigInteger(verArr2[i]).compareTo(new BigInteger(verArr1[i]))
                        : verArr2[i].compareTo(verArr1[i]);
                if (diff != 0) {
                    return diff;
                }
            }
            // This is reached when every shared segment ties but the strings differ. A longer
            // newVersion gives 1, and anything else gives -1. For example, "1.2" against "1.2.0"
            // gives 1, and "1.02" against "1.2" (02 and 2 tie numerically) gives -1.
            if (verArr2.length > verArr1.length) {
                res = 1;
            } else {
                res = -1;
            }
        }
        return res;
    }

    public static void startSchedule(WeiXinTimingTaskInfoConfig config) throws Exception {
        // When the task is disabled, nothing is touched, and a job scheduled earlier keeps
        // running.
        if (config.isExecuteTimingTask()) {
            int frequencyType = config.getTimingTaskFrequencyType();
            String startHour = config.getTimingTaskStartHour();
            String startMinute = config.getTimingTaskStartMinute();
            String cron = "";
            //每周的第几天执行
            if (frequencyType == WeiXinConstants.WEIXIN_TIMING_TASK_FREQUENCY_TYPE_WEEK) {
                String startDay = config.getTimingTaskStartDay().getDayName();
                // The Quartz cron fields are seconds, minutes, hours, day-of-month, month and
                // day-of-week. "?" fills day-of-month because day-of-week is set. For example,
                // hour "8" and minute "30" give "0 30 8 ? * MON" weekly, or "0 30 8 ? * *" daily.
                cron = "0 " + startMinute + " " + startHour + " ? * " + startDay;
            } else {
                cron = "0 " + startMinute + " " + startHour + " ? * *";
            }
            // The default scheduler is shared process-wide, so each call replaces the same named
            // job.
            Scheduler sched = StdSchedulerFactory.getDefaultScheduler();
            JobDetail job = new JobDetail(WeiXinConstants.WEIXIN_SCHEDULE_SYN_MEMBER_JOB_NAME, WeiXinConstants.WEIXIN_SCHEDULE_SYN_MEMBER_GROUP, WeiXinSynMemberJob.class);
            CronTrigger trigger = new CronTrigger(WeiXinConstants.WEIXIN_SCHEDULE_SYN_MEMBER_TRIGGER_NAME, WeiXinConstants.WEIXIN_SCHEDULE_SYN_MEMBER_TRIGGER_GROUP);
            trigger.setStartTime(new Date());
            trigger.setCronExpression(cron);
            // A firing missed while the scheduler was down runs once as soon as it recovers.
            trigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_FIRE_ONCE_NOW);
            sched.pauseJob(WeiXinConstants.WEIXIN_SCHEDULE_SYN_MEMBER_JOB_NAME, WeiXinConstants.WEIXIN_SCHEDULE_SYN_MEMBER_TRIGGER_GROUP);
            sched.unscheduleJob(WeiXinConstants.WEIXIN_SCHEDULE_SYN_MEMBER_JOB_NAME, WeiXinConstants.WEIXIN_SCHEDULE_SYN_MEMBER_TRIGGER_GROUP);
            // Deleting the old job and its triggers first lets scheduleJob add the job again under
            // the same name instead of failing because it already exists.
            sched.deleteJob(WeiXinConstants.WEIXIN_SCHEDULE_SYN_MEMBER_JOB_NAME, WeiXinConstants.WEIXIN_SCHEDULE_SYN_MEMBER_GROUP);
            sched.scheduleJob(job, trigger);
            sched.start();
        }
    }

    public static void generateMobileFsUserNameRelation(JSONObject jo) throws Exception {
        // With no user registered under the mobile, nothing is recorded.
        User user = UserControl.getInstance().getUserByMobile(jo.optString("mobile"));
        if (user != null) {
            String fsUserName = user.getUsername();
            String weiXinUserId = jo.optString("userid");
            WeiXinManager.getInstance().add2MobileUserRelation(fsUserName, weiXinUserId);
        }
    }

    public static String MD5(String strSrc) {
        try {
            // Checked failures, and a null input's NullPointerException, are all rethrown wrapped
            // in a RuntimeException.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(strSrc.getBytes("utf-8"));
            return toHex(md.digest());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String toHex(byte[] buffer) {
        String hexDigits = "0123456789ABCDEF";
        StringBuilder sb = new StringBuilder(buffer.length * 2);
        for (int i = 0; i < buffer.length; i++) {
            // Each byte becomes two uppercase hex characters, high nibble first. The mask undoes
            // sign extension, so byte -1 yields "FF".
            sb.append(hexDigits.charAt((buffer[i] >> 4) & 0x000f));
            sb.append(hexDigits.charAt(buffer[i] & 0x000f));
        }
        return sb.toString();
    }

    public static String createEntryUrl(String secret, JSONObject jo) throws Exception {
        // If no agent matches the secret, null is returned.
        String jumpUrl = null;
        WeiXinAgent weiXinAgent = WeiXinAgentUtils.getAgentBySecret(secret);
        if (weiXinAgent != null) {
            String corpId = weiXinAgent.getCorpId();
            int linkType = jo.optInt("linkType");
            String taskName = jo.optString("taskName");
            String fireTime = jo.optString("fireTime");
            int showType = jo.optInt("showType");
            String currentRes = jo.optString("currentRes");
            String withLink = jo.optString("withLink");
            String groupId = jo.optString("groupId");
            String url = getRealUrl(WeiXinManager.getInstance().getUrl());
            // A linkType of 0 builds a WeChat OAuth link to the cpr entry command; any other value
            // resolves withLink against the base URL.
            if (linkType == 0) {
                String authorizeUrl = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=" + corpId;
                String encodeTaskName = CodeUtils.encodeURIComponent(taskName);
                //将编码结果中的+替换为%20
                String encodeCurrentRes = CodeUtils.encodeURIComponent(currentRes).replaceAll("\\+", "%20");
                // __bypagesize__ is true for every show type except VIEW.
                boolean bypagesize = showType != ShowType.VIEW.toInt();
                String redirectUri = url + "?op=h5&cmd=entry_cprurl&taskName=" + encodeTaskName + "&fireTime="
                        + fireTime + "&currentRes=" + encodeCurrentRes + "&groupId=" + groupId + "&sb=" +
                        MD5("weixin" + weiXinAgent.getId()) + "&__bypagesize__=" + bypagesize;
                // The whole redirect URI is encoded once more, so taskName and currentRes, already
                // encoded, end up double-encoded in jumpUrl.
                String encodeUrl = URLEncoder.encode(redirectUri, "UTF-8");
                jumpUrl = authorizeUrl + "&redirect_uri=" + encodeUrl + "&response_type=code&scope=snsapi_base&state=" + WeiXinManager.STATE + WeiXinManager.URL_SUFFIX;
            } else {
                // A relative withLink is resolved against the base URL, an absolute one is kept as
                // it is, and any embedded redirect address is then encoded.
                withLink = dealWithWeiXinRedirectUri(new URI(url).resolve(withLink).toString());
                // groupId is appended unencoded, with '&' or '?' depending on whether a query
                // already exists.
                if (withLink.contains("?")) {
                    jumpUrl = withLink + "&groupId=" + groupId;
                } else {
                    jumpUrl = withLink + "?groupId=" + groupId;
                }
            }
        }
        return jumpUrl;
    }

    private static String dealWithWeiXinRedirectUri(String url) throws Exception {
        String redirectUri = "&redirect_uri=";
        // Only the text between "&redirect_uri=" and the separator identifier is encoded. The
        // identifier must come after that marker, or the replace range is inverted and throws.
        if (url.contains(redirectUri) && url.contains(WeiXinConstants.WEIXIN_SEPERATE_IDENTIFIER)) {
            int redirectUriStart = url.indexOf(redirectUri) + redirectUri.length();
            int redirectUriEnd = url.indexOf(WeiXinConstants.WEIXIN_SEPERATE_IDENTIFIER);
            String encodedUri = CodeUtils.encodeURIComponent(url.substring(redirectUriStart, redirectUriEnd));
            StringBuilder sb = new StringBuilder(url);
            sb.replace(redirectUriStart, redirectUriEnd, encodedUri);
            return sb.toString();
        }
        return url;
    }

    public static boolean checkProtocol(String url) {
        if (StringUtils.isEmpty(url)) {
            return false;
        }
        return url.startsWith("http://") || url.startsWith("https://");
    }

    public static boolean checkRedirectDomain(String left, String right) {
        if (StringUtils.isEmpty(left) || StringUtils.isEmpty(right)) {
            return false;
        }
        if (!checkProtocol(left)) {
            left = "http://" + left;
        }
        if (!checkProtocol(right)) {
            right = "http://" + right;
        }
        try {
            URL url1 = new URL(left);
            URL url2 = new URL(right);
            // Hosts and ports must both match. getPort is -1 when no port is written, so "a.com"
            // and "a.com:80" do not match.
            if (ComparatorUtils.equals(url1.getHost(), url2.getHost())
                    && ComparatorUtils.equals(url1.getPort(), url2.getPort())) {
                return true;
            }
        } catch (Exception e) {
            // A malformed URL is logged and the method returns false.
            FRLogger.getLogger().error(e.getMessage());
        }
        return false;
    }

    public static String encodeQueryInUrl(String url) {
        StringBuilder sb = new StringBuilder();
        if (url.contains("?")) {
            // Only the text between the first and second '?' is used as the query, and anything
            // after a second '?' is dropped.
            String[] split = url.split("\\?");
            sb.append(split[0]).append("?");
            if (split.length > 1) {
                String queryString = split[1];
                String[] queryKeyValues = queryString.split("&");
                for (int i = 0; i < queryKeyValues.length; i++) {
                    String keyValue = queryKeyValues[i];
                    String[] pair = keyValue.split("=", 2);
                    // Values are encoded and names are left as they are; a bare "x" becomes "x=".
                    // A URL ending in '?' keeps the '?'.
                    sb.append(pair[0]).append("=").append(CodeUtils.encodeURIComponent(pair.length > 1 ? pair[1] : ""));
                    if (i != queryKeyValues.length - 1) {
                        sb.append("&");
                    }
                }
            }
        } else {
            sb.append(url);
        }
        return sb.toString();
    }

    public static boolean isUserNoAuthenticate(HttpServletRequest req){
       // The current user ID is compared with the service's sentinel for an unauthenticated
       // session.
       return ServiceUtils.getCurrentUserID(req) == ServiceUtils.NO_AUTHENTICATED_USER;
    }

    public static void login2Fs(String userName, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long fsUserId = UserControl.getInstance().getUser(userName);
        // The user is looked up by name to get an id, then loaded by that id. If the id resolves
        // to no user, no session is touched.
        User fsUser = UserControl.getInstance().getUser(fsUserId.longValue());
        if (fsUser != null) {
            DaoFSAuthentication auth = new DaoFSAuthentication(new UserInfo(fsUser.getId(), fsUser.getUsername(), fsUser.getPassword()));
            HttpSession session = request.getSession(true);
            UserControl userControl = UserControl.getInstance();
            // The loader carries the user's role names and department data into the privilege
            // session.
            FServicePrivilegeLoader loader = new FServicePrivilegeLoader(userName, userControl.getAllSRoleNames(fsUserId), userControl.getUserDP(fsUserId));
            PrivilegeInfoSessionMananger.login(loader, session, response);
            session.setAttribute("fr_fs_auth_key", auth);
            // The session login and the auth attribute are set before the user is marked logged in
            // and the sign-in is recorded.
            userControl.login(fsUserId);
            ServiceUtils.recordSignIn(request);
        }
    }

}
