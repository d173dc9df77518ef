/*
 * Holds the error code that the debugger actions send with every failure.
 */
package com.fr.plugin.weixin.debugger;

public class DebuggerConstants {
    // 程序调试错误码
    public static final int ERROR_CODE_DEBUGGER = 1110000000;
}
