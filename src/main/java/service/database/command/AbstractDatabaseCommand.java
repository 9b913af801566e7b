/*
 * Shared base for the database servlets. It gates access on the service's running flag, checks
 * that the schema is initiated, and turns raw request strings into the schema's table and Column
 * objects. Commands call checkDatabaseInitiated first, then getTableParameter, then
 * getColumnValuesParameter with the table that returned. The resulting map feeds either a
 * RowMatcher, which selects existing rows, or a new Row. All name lookups ignore case.
 */
package service.database.command;

import databaseconnector.api.Column;
import databaseconnector.api.DatabaseConnection;
import databaseconnector.api.sql.SQLDatabaseConnection;
import databaseconnector.api.sql.SQLSchema;
import databaseconnector.api.sql.SQLTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import service.command.AbstractCommand;
import service.database.SQLDatabaseService;
import service.database.exception.ColumnNotExistsException;
import service.database.exception.DatabaseNotInitiatedException;
import service.database.exception.DatabaseRoleNotActivatedException;
import service.database.exception.EmptyRecordException;
import service.database.exception.UnknownTableException;

public abstract class AbstractDatabaseCommand extends AbstractCommand {
    /**
     * Accepts a row when its table name equals this table's, ignoring case. Every given column
     * must also be found in the row by case-insensitive name and hold a present value equal to the
     * given one. Columns left out of the map are not checked, so {name: bob} accepts every row of
     * that table whose name is bob.
     */
    protected static class RowMatcher implements Predicate<SQLDatabaseConnection.Row> {
        private final Map<Column, DatabaseConnection.Value> values;
        private final SQLTable table;

        public RowMatcher(Map<Column, DatabaseConnection.Value> values, SQLTable table) {
            assert values != null;
            assert table != null;

            this.values = values;
            this.table = table;
        }

        @Override
        public boolean test(SQLDatabaseConnection.Row row) {
            if (!table.getName().equalsIgnoreCase(row.getTable().getName())) {
                return false;
            }

            return values
                    .entrySet()
                    .stream()
                    .allMatch(columnValueEntry -> {
                        Optional<Column> column = row.getColumns()
                                .stream()
                                .filter(rowColumn -> rowColumn.getName().equalsIgnoreCase(columnValueEntry.getKey().getName()))
                                .findAny();

                        if (column.isEmpty()) {
                            return false;
                        }

                        // A column that the row has but holds no value for never matches, even
                        // against a given empty value.
                        if (row.get(column.get()).isEmpty()) {
                            return false;
                        }

                        return Objects.equals(columnValueEntry.getValue(), row.get(column.get()).get());
                    });
        }
    }

    /**
     * Throws until start() has set the running flag, and start() requires both a connection and a
     * schema. That is why the assert below expects a connection.
     */
    protected SQLDatabaseConnection getDatabaseConnection() throws DatabaseRoleNotActivatedException {
        if (!SQLDatabaseService.serviceRunning()) {
            throw new DatabaseRoleNotActivatedException("Database role is not activated");
        }

        Optional<SQLDatabaseConnection> databaseConnection = SQLDatabaseService.getDatabaseConnection();
        assert databaseConnection.isPresent();
        return databaseConnection.get();
    }

    protected void checkDatabaseInitiated() throws DatabaseNotInitiatedException, DatabaseRoleNotActivatedException {
        Optional<SQLSchema> schema = SQLDatabaseService.getSchema();
        assert schema.isPresent();
        // The connection is fetched before schema.get() is evaluated, so an inactive role is
        // reported ahead of the initiation check.
        if (!getDatabaseConnection().isInitiated(schema.get())) {
            throw new DatabaseNotInitiatedException("Database is not initiated");
        }
    }

    /**
     * Looks the name up among the schema's tables, ignoring case. A null name matches none,
     * because equalsIgnoreCase(null) is false, and so gives "Unknown table: 'null'".
     */
    protected SQLTable getTableParameter(String tableName) throws UnknownTableException {
        Optional<SQLSchema> schema = SQLDatabaseService.getSchema();
        assert schema.isPresent();
        Optional<SQLTable> table = schema.get()
                .getTables()
                .stream()
                .filter(sqlTable -> sqlTable.getName().equalsIgnoreCase(tableName))
                .findAny();

        if (table.isEmpty()) {
            throw new UnknownTableException(String.format("Unknown table: '%s'", tableName));
        }

        return table.get();
    }

    /**
     * Maps request column names to the table's Column objects. For a table with columns id and
     * name, {"NAME":"bob"} yields {name column → Value("bob")}. {"age":"3"} fails with "Unknown
     * columns: [age]". Names that differ only in case land on one Column key, and the value put
     * last wins.
     */
    protected Map<Column, DatabaseConnection.Value> getColumnValuesParameter(Map<String, String> values, SQLTable table) throws ColumnNotExistsException, EmptyRecordException {
        List<String> unknownColumnNames = new ArrayList<>();
        values.keySet().forEach(columnName -> {
            if (table.getColumns()
                    .stream()
                    .noneMatch(column -> column.getName().equalsIgnoreCase(columnName))) {
                unknownColumnNames.add(columnName);
            }
        });

        // Unknown names are all gathered before throwing, so one error lists every bad column.
        if (!unknownColumnNames.isEmpty()) {
            throw new ColumnNotExistsException(String.format("Unknown columns: %s", unknownColumnNames));
        }

        Map<Column, DatabaseConnection.Value> columnValueMap = new HashMap<>();
        values.forEach((columnName, value) -> {
            Optional<Column> columnOptional = table.getColumns()
                    .stream()
                    .filter(column -> column.getName().equalsIgnoreCase(columnName))
                    .findAny();

            assert columnOptional.isPresent();

            columnValueMap.put(columnOptional.get(), new DatabaseConnection.Value(value));
        });

        // An empty map is also rejected, because allMatch over no values is true. This stops the
        // commands from building a RowMatcher with no conditions, which would accept every row of
        // the table.
        if (columnValueMap.values().stream().allMatch(value -> value.get().isEmpty())) {
            throw new EmptyRecordException("The given record is empty");
        }

        return columnValueMap;
    }
}
