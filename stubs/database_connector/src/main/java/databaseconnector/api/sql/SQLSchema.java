// Stand-in for the maker's database connector library: the tables of a database.
package databaseconnector.api.sql;

import java.util.List;

public class SQLSchema {
    private final List<SQLTable> tables;

    public SQLSchema(List<SQLTable> tables) {
        this.tables = tables;
    }

    public List<SQLTable> getTables() {
        return tables;
    }
}
