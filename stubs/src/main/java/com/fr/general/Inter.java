// Stand-in for the host's API: texts from the locale files that plates register.
package com.fr.general;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class Inter {
    private static final Properties TEXTS = new Properties();

    /**
     * Host side: loads base + ".properties" from the class path, as UTF-8.
     */
    public static synchronized void addLocaleFile(String base) throws Exception {
        InputStream in = Inter.class.getClassLoader().getResourceAsStream(base + ".properties");
        if (in != null) {
            try {
                TEXTS.load(new InputStreamReader(in, "UTF-8"));
            } finally {
                in.close();
            }
        }
    }

    public static synchronized String getLocText(String key) {
        return TEXTS.getProperty(key, key);
    }
}
