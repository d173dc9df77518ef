// Stand-in for the host's API: quiet close of a connection.
package com.fr.data.core.db;

import java.sql.Connection;

public class DBUtils {
    public static void closeConnection(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception ignored) {
        }
    }
}
