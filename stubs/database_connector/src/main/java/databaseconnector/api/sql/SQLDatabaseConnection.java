// Stand-in for the maker's database connector library: a connection that keeps its tables and rows in memory.
package databaseconnector.api.sql;

import databaseconnector.api.Column;
import databaseconnector.api.DatabaseConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class SQLDatabaseConnection implements DatabaseConnection {
    public static class Row {
        private final Map<Column, Value> values;
        private final SQLTable table;

        public Row(Map<Column, Value> values, SQLTable table) {
            this.values = values;
            this.table = table;
        }

        public SQLTable getTable() {
            return table;
        }

        public List<Column> getColumns() {
            return table.getColumns();
        }

        public Optional<Value> get(Column column) {
            return Optional.ofNullable(values.get(column));
        }
    }

    private final Map<String, List<Row>> tables = new HashMap<>();

    public synchronized boolean isInitiated(SQLSchema schema) {
        return schema.getTables().stream().allMatch(table -> tables.containsKey(table.getName()));
    }

    public synchronized void init(SQLSchema schema) {
        schema.getTables().forEach(table -> tables.putIfAbsent(table.getName(), new ArrayList<>()));
    }

    public synchronized void insert(Row row) {
        tables.get(row.getTable().getName()).add(row);
    }

    public synchronized Stream<Row> read(Predicate<Row> predicate) {
        return tables.values().stream().flatMap(List::stream).filter(predicate).toList().stream();
    }

    public synchronized void update(Row newValues, Predicate<Row> predicate) {
        tables.values().forEach(rows -> rows.replaceAll(row -> {
            if (!predicate.test(row)) {
                return row;
            }
            Map<Column, Value> values = new HashMap<>(row.values);
            values.putAll(newValues.values);
            return new Row(values, row.getTable());
        }));
    }

    public synchronized void delete(Predicate<Row> predicate) {
        tables.values().forEach(rows -> rows.removeIf(predicate));
    }
}
