/*
 * Checked exception with an optional message and no extra state.
 */
package com.fr.plugin.weixin.server;

public class WeiXinTokenMissedException extends Exception {
    public WeiXinTokenMissedException() {
        super();
    }

    public WeiXinTokenMissedException(String message) {
        super(message);
    }


}
