// Stand-in for the host's API: type only.
package com.fr.fs.control.dao.tabledata;

public class TableDataDAOControl {
    public static class ColumnColumn {
    }
}
