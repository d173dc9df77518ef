/*
 * Holds the fixed keys, error codes and limits used when reading WeiXin API responses and
 * preparing requests. The private constructor blocks instances. The one mutable member, the batch
 * user title list, is filled once by the static initializer when the class loads.
 */
package com.fr.plugin.weixin.server;

import java.util.Arrays;
import java.util.LinkedList;

public class WeiXinApiConstant {
    /**
     * 微信api返回错误码
     */
    public static final String KEY_ERR_CODE = "errcode";
    public static final String KEY_ERR_MSG = "errmsg";

    /**
     * 错误码
     */
    public static final int ERR_CODE_UNKNOWN = -999;
    public static final int ERR_CODE_OK = 0;
    public static final int ERR_CODE_MENU_NOT_EXISTS = 46003;
    public static final int ERR_CODE_CHECK_OWNERSHIP_OF_REDIRECT_DOMAIN_FAIL = 85005;

    /**
     * MenuInfo
     */
    public static final String MENU_TYPE_VIEW = "view";

    /**
     * batch job
     */
    public static final LinkedList<String> BATCH_USER_TITLE_LIST = new LinkedList<String>();

    /**
     * 企业微信中文件存储方式
     */
    public static final String MEDIA_TYPE_FILE = "file";

    /**
     * the root department id
     */
    public static final int ROOT_DEPARTMENT = 1;

    /**
     * the Maximum length of the user's recipient array
     */
    public static final int MAX_PUSH_USERS_NUM = 1000;

    public static final int FETCH_CHILD = 1;
    public static final int NOT_FETCH_CHILD = 0;

    static {
        // Adds the six column titles in this exact order, so code that reads them by position
        // depends on it. The list is public and mutable, so any change a caller makes is seen by
        // every user of the class.
        BATCH_USER_TITLE_LIST.addAll(Arrays.asList(new String[]{
                "姓名", "账号", "手机号", "邮箱", "所在部门", "职位"
        }));
    }

    private WeiXinApiConstant() {

    }
}
