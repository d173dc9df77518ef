// Stand-in for the host's API: quiet close.
package com.fr.general;

import java.io.Closeable;

public class IOUtils {
    public static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
        }
    }
}
