// Stand-in for the host's API: encodeURIComponent as JavaScript has it.
package com.fr.stable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CodeUtils {
    public static String encodeURIComponent(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%21", "!")
                    .replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
