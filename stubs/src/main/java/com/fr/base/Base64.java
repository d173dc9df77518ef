// Stand-in for the host's API: Base64 of bytes.
package com.fr.base;

public class Base64 {
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
