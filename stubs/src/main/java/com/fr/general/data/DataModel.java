// Stand-in for the host's API: rows of a table data.
package com.fr.general.data;

public interface DataModel {
    int getRowCount();

    Object getValueAt(int row, int column);
}
