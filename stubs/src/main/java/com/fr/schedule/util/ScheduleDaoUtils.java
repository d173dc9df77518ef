// Stand-in for the host's API: columns of the schedule database's tables.
package com.fr.schedule.util;

import com.fr.data.core.db.DBUtils;
import com.fr.data.core.db.tableObject.Column;
import com.fr.fs.dao.properties.ScheduleDAOProperties;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

public class ScheduleDaoUtils {
    public static boolean findColumnInTable(String table, String column, Connection connection) throws Exception {
        ResultSet rs = connection.getMetaData().getColumns(null, null, table.toUpperCase(), null);
        try {
            while (rs.next()) {
                if (column.equalsIgnoreCase(rs.getString("COLUMN_NAME"))) {
                    return true;
                }
            }
            return false;
        } finally {
            rs.close();
        }
    }

    public static void addColumns4NewConnection(List<Column> columns, String table) throws Exception {
        Connection connection = ScheduleDAOProperties.getInstance().createDatabaseConnection().createConnection();
        try {
            Statement statement = connection.createStatement();
            for (Column column : columns) {
                String type = column.getType() == Types.INTEGER ? "INTEGER" : "VARCHAR(255)";
                statement.execute("ALTER TABLE " + table + " ADD COLUMN " + column.getName() + " " + type);
            }
            statement.close();
        } finally {
            DBUtils.closeConnection(connection);
        }
    }
}
