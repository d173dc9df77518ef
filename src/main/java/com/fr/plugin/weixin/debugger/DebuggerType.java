/*
 * Integer codes for the type request parameter, selecting which WeiXinDebuggerAction check runs.
 */
package com.fr.plugin.weixin.debugger;

public class DebuggerType {
    public static final int BASIC_PROPERTY = 1; // 基础属性
    public static final int SINGLE_SIGN_ON = 2; // 单点登陆
    public static final int MESSAGE_PUSH = 3; // 消息推送
}
