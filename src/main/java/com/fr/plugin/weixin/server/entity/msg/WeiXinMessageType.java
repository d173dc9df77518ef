/*
 * Holds the msgtype strings that the message subclasses return.
 */
package com.fr.plugin.weixin.server.entity.msg;

/**
 * 微信消息类型 msgtype 的取值
 */
public class WeiXinMessageType {
    public static final String TEXT = "text";
    public static final String FILE = "file";
    public static final String NEWS = "news";
}
