/*
 * Reads a whole input stream into memory and can return it as Base64 text behind the BASE64_STRING
 * prefix.
 */
package com.fr.plugin.weixin.server.util;

import com.fr.base.Base64;
import com.fr.general.FRLogger;
import com.fr.general.IOUtils;
import com.fr.plugin.weixin.server.WeiXinConstants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class WeiXinFileUtils {
    public static String toBase64(InputStream in) {
        byte[] data = toByteArray(in);
        return WeiXinConstants.BASE64_STRING + Base64.encode(data);
    }

    /**
     * Reads in 4096-byte chunks until read returns 0 or -1. On an exception it logs and returns an
     * empty array, dropping what was read. The input stream stays open for the caller to close.
     */
    public static byte[] toByteArray(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int n = 0;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            FRLogger.getLogger().error(e.getMessage());
        } finally {
            IOUtils.close(out);
        }
        return new byte[0];
    }
}
