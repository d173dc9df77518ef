/*
 * Gathers the plugin's shared constants in one place: identifiers, schedule job and trigger names,
 * agent type codes, status keys, plugin error codes, an OAuth URL template, a file size limit, and
 * export format codes with their file suffixes. Every member is static and final and is read
 * directly without an instance. The nested AttachType and Suffix classes only group related
 * values.
 */
package com.fr.plugin.weixin.server;

public class WeiXinConstants {

    public static final String WEIXIN = "weixin";
    public static final long TERMINATE_WEIXIN = 32;
    /**
     * This is the literal text Null, not a null reference, so any check against it must compare
     * strings.
     */
    public static final String WEIXIN_EMPTY_STRING = "Null";
    public static final int WEIXIN_PRIORITY_LEVEL = 999;
    public static final String WEIXIN_PLUGIN_ID = "com.fr.wei.plugin.weixinManager";
    public static final String WEIXIN_START_UP_THREAD = "WeiXinStartUpThread";
    public static final int WEIXIN_TIMING_TASK_FREQUENCY_TYPE_DAY = 0;
    public static final int WEIXIN_TIMING_TASK_FREQUENCY_TYPE_WEEK = 1;
    public static final String WEIXIN_SCHEDULE_SYN_MEMBER_JOB_NAME = "synDepMemberJob";
    public static final String WEIXIN_SCHEDULE_SYN_MEMBER_TRIGGER_NAME = "synDepMemberTrigger";
    public static final String WEIXIN_SCHEDULE_SYN_MEMBER_GROUP = "synDepMemberGroup";
    public static final String WEIXIN_SCHEDULE_SYN_MEMBER_TRIGGER_GROUP = "synDepMemberTriggerGroup";
    /**
     * The two negative agent type values lie outside the positive codes 1 and 2 below, so they
     * cannot be mistaken for them.
     */
    public static final int WEIXIN_AGENT_TYPE_UNEFFECTED = -999;
    public static final int WEIXIN_AGENT_TYPE_UNKNOWN = -998;
    public static final int WEIXIN_AGENT_TYPE_CORP = 2;
    public static final int WEIXIN_AGENT_TYPE_MANAGEMENT_GROUP = 1;
    /**
     * Starts with &, so it can only be appended to a URL that already carries a query string.
     */
    public static final String WEIXIN_SEPERATE_IDENTIFIER = "&weixin_redirect_uri_identifier=spec";
    public static final String WEIXIN_MENU_BUTTON_NAME = "报表应用";

    // 一键配置检测微信插件错误码key
    public static final String KEY_PLUGIN_ERROR_CODE = "errorCode";

    // 一键配置微信api错误
    public static final String KEY_PLUGIN_WEXIN_API_ERROR = "weixinApiError";

    // 一键配置检测微信插件状态key
    public static final String KEY_STATUS = "status";

    // 一键配置检测微信插件状态为 成功
    public static final String VALUE_SUCCESS = "success";


    /**
     * Zero means success, the same value as ERR_CODE_OK in WeiXinApiConstant. Every other code
     * here shares the 11205 prefix except ERROR_CODE_EXPIRE.
     */
    public static final int ERROR_CODE_OK = 0;
    public static final int ERROR_CODE_EXPIRE = 11100016; //后台接口过期错误码
    public static final int ERROR_CODE_VERSION_LOW = 11205010;
    public static final int ERROR_CODE_DELETE_AGENT_FAIL = 11205011;
    public static final int ERROR_CODE_SAVE_REPORT_SERVER_FAIL = 11205012;
    public static final int ERROR_CODE_SAVE_AGENT_FAIL = 11205013;
    public static final int ERROR_CODE_SAVE_MEMBER_CONFIG_FAIL = 11205014;
    public static final int ERROR_CODE_SAVE_TIMING_TASK_FAIL = 11205015;
    public static final int ERROR_CODE_SECRET_NOT_ADAPTED = 11205016;
    public static final int ERROR_CODE_SECRET_UNEFFECTED_ADAPTED = 11205017;
    public static final int ERROR_CODE_AGENT_NAME_DUPLICATED = 11205018;
    public static final int ERROR_CODE_COOKIE_FORBIDDED = 11205019;
    public static final int ERROR_CODE_AGENT_SECRET_DUPLICATED = 11205021;
    public static final int ERROR_CODE_SECRET_UNKNOWN_ADAPTED = 11205022;
    public static final int ERROR_CODE_SAVE_PROXY_SERVER_FAIL = 11205023;
    public static final int ERROR_CODE_PROXY_SERVER_CONNECTED_FAIL = 11205024;
    public static final int ERROR_CODE_ONE_KEY_CONFIG_FAIL = 11205025;
    public static final int ERROR_CODE_ONE_KEY_CONFIG_PRE_CHECK_FAIL = 11205026;
    public static final int ERROR_CODE_WEIXIN_API_ERR = 11205030;
    public static final int ERROR_CODE_WEIXIN_TOKEN_MISSED_ERR = 11205031;
    public static final int ERROR_CODE_GET_AGENT_FAIL = 11205032;
    public static final int ERROR_CODE_GET_MENU_FAIL = 11205033;
    public static final int ERROR_CODE_CREATE_AGENT_MENU_FAIL = 11205034;
    public static final int ERROR_CODE_GET_REPORT_SERVER_FAIL = 11205035;
    public static final int ERROR_CODE_NOT_LOGIN = 11205036;
    /**
     * The codes in this block are not in numeric order: 11205028 and 11205029 come after 11205036.
     * Check the whole block before picking a new value.
     */
    public static final int ERROR_CODE_GET_JSTICKET_FAIL = 11205028;
    public static final int ERROR_CODE_DOWNLOAD_MEDIA_FAIL = 11205029;

    /**
     * Declared as double, so any arithmetic that combines it with long timestamps is done in
     * floating point.
     */
    public static final double TOKEN_EXPIRE_TIME = 5400000;

    /**
     * A String.format template with two %s slots, filled in order: the app id first, then the
     * redirect URI. The redirect value is inserted as given, so it must already be URL-encoded, or
     * any & or # inside it would break the query string.
     */
    public static final String BASE_OAUTH_URL = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=%s&redirect_uri=%s&response_type=code&scope=snsapi_base&state=STATE#wechat_redirect";

    public static final int WEIXIN_PLATFORM = 1;
    public static final int WEIXIN_REPORTLET = 2;

    public static final int WEIXIN_DEP_ID_NOT_EXIST = -1;
    public static final int WEIXIN_TAG_ID_NOT_EXIST = -1;

    public static final String CONTENT_TYPE_IMAGE = "image/jpeg";
    public static final String BASE64_STRING = "data:image/jpg;base64,";
    /**
     * 10485760 equals 10 × 1024 × 1024, which is 10 MiB when compared against a size in bytes.
     */
    public static final int MAX_PUSH_FILE_SIZE = 10485760;


    /**
     * 文件导出的几种格式
     */
    public static class AttachType {
        /**
         * Export format codes run from 0 to 4. Suffix holds the extensions: Excel has two codes
         * with one suffix each, while WORD has one code but Suffix lists both .doc and .docx.
         */
        public static final int CPR = 0;
        public static final int EXCEL_03 = 1;
        public static final int EXCEL_07 = 2;
        public static final int WORD = 3;
        public static final int PDF = 4;
    }

    public static class Suffix {

        public static final String XLS = ".xls";
        public static final String XLSX = ".xlsx";
        public static final String PDF = ".pdf";
        public static final String DOC = ".doc";
        public static final String DOCX = ".docx";
        public static final String CPR = ".cpr";
    }
}
