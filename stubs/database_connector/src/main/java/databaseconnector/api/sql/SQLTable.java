// Stand-in for the maker's database connector library: a table of a schema.
package databaseconnector.api.sql;

import databaseconnector.api.Column;

import java.util.List;

public class SQLTable {
    private final String name;
    private final List<Column> columns;

    public SQLTable(String name, List<Column> columns) {
        this.name = name;
        this.columns = columns;
    }

    public String getName() {
        return name;
    }

    public List<Column> getColumns() {
        return columns;
    }
}
