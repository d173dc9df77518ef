// Stand-in for the host's API: the schedule database, an in-memory HSQLDB.
package com.fr.fs.dao.properties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ScheduleDAOProperties {
    public static final String URL = "jdbc:hsqldb:mem:schedule";
    private static final ScheduleDAOProperties INSTANCE = new ScheduleDAOProperties();

    public static ScheduleDAOProperties getInstance() {
        return INSTANCE;
    }

    public DatabaseConnection createDatabaseConnection() {
        return new DatabaseConnection();
    }

    public static class DatabaseConnection {
        public Connection createConnection() throws SQLException {
            return DriverManager.getConnection(URL, "SA", "");
        }
    }
}
