// Stand-in for the host's API: table data read from <env>/datasets/<name>.csv (first line: column names).
package com.fr.file;

import com.fr.base.FRContext;
import com.fr.general.data.DataModel;
import com.fr.script.Calculator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DatasourceManager {
    private static final DatasourceManager INSTANCE = new DatasourceManager();

    public static DatasourceManager getInstance() {
        return INSTANCE;
    }

    public TableData getTableData(String name) {
        return new TableData(new File(new File(FRContext.getCurrentEnv().getPath(), "datasets"), name + ".csv"));
    }

    public static class TableData {
        private final File file;

        TableData(File file) {
            this.file = file;
        }

        public DataModel createDataModel(Calculator calculator) throws Exception {
            final List<String[]> rows = new ArrayList<String[]>();
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().length() > 0) {
                    rows.add(line.split(",", -1));
                }
            }
            if (!rows.isEmpty()) {
                rows.remove(0);
            }
            return new DataModel() {
                public int getRowCount() {
                    return rows.size();
                }

                public Object getValueAt(int row, int column) {
                    return rows.get(row)[column].trim();
                }
            };
        }
    }
}
