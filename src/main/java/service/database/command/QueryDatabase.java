/*
 * Streams the contents of the shared schema's tables as JSON on GET. Table names are chosen by a
 * case-insensitive regex from the table parameter. For each matching table, the handler writes its
 * name, its column names and types, and either every row's values or, with count_only=true, just a
 * row count. Output is written through a Gson JsonWriter and flushed piece by piece, so the body
 * streams out while rows are read. IOExceptions inside the lambdas are rethrown as
 * RuntimeException.
 */
package service.database.command;

import com.google.gson.stream.JsonWriter;

import databaseconnector.api.DatabaseConnection;
import databaseconnector.api.sql.SQLDatabaseConnection;
import databaseconnector.api.sql.SQLSchema;
import databaseconnector.api.sql.SQLTable;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import service.database.SQLDatabaseService;
import service.database.exception.DatabaseNotInitiatedException;
import service.database.exception.DatabaseRoleNotActivatedException;

public class QueryDatabase extends AbstractDatabaseCommand {
    /**
     * Its fields table, columns, rows and entries, and the name and type fields of ColumnEntry,
     * use the same key names that doGet writes.
     */
    public static class ResponseEntry {
        public static class ColumnEntry {
            private String name;
            private String type;

            public String getName() {
                return name;
            }

            public String getType() {
                return type;
            }
        }

        private String table;
        private List<ColumnEntry> columns;
        private BigInteger rows;
        private List<Map<String, String>> entries;

        public String getTable() {
            return table;
        }

        public List<ColumnEntry> getColumns() {
            return columns;
        }

        public BigInteger getRows() {
            return rows;
        }

        public List<Map<String, String>> getEntries() {
            return entries;
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        setAccessControlAllowOriginHeader(req, resp);

        try {
            checkDatabaseInitiated();

            SQLDatabaseConnection databaseConnection = getDatabaseConnection();
            Pattern tablePattern = getTablePattern(req);
            boolean countOnly = false;

            // Only the exact string "true" turns counting mode on. "TRUE", "1" or an empty value
            // leave full output on.
            if (req.getParameterMap().containsKey("count_only")) {
                String value = req.getParameter("count_only");
                if (value.equals("true")) {
                    countOnly = true;
                }
            }

            // Set before any body is written, because a response status can no longer change once
            // output has been committed. Role and initiation errors are raised above this point,
            // so they still get their own status.
            resp.setStatus(HttpServletResponse.SC_OK);
            Set<String> tableNames = new HashSet<>();
            Optional<SQLSchema> schema = SQLDatabaseService.getSchema();

            assert schema.isPresent();

            // Collects the schema's table names whose whole name matches the pattern. For example,
            // table=us.* selects "Users" and "USERS_LOG" but not "my_users", since matches() must
            // cover the full name.
            schema.get()
                    .getTables()
                    .forEach(sqlTable -> {
                        Matcher tableMatcher = tablePattern.matcher(sqlTable.getName());
                        if (tableMatcher.matches()) {
                            tableNames.add(sqlTable.getName());
                        }
                    });

            // Writes UTF-8 straight to the response stream, so nothing is buffered as a whole
            // document.
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(resp.getOutputStream(), StandardCharsets.UTF_8));
            writer.beginArray();
            writer.flush();
            // Copied into an effectively final variable so the lambdas below can read it.
            boolean finalCountOnly = countOnly;
            // A HashSet gives no fixed order, so tables may appear in any order in the output
            // array.
            tableNames.forEach(tableName -> {
                try {
                    writer.beginObject();
                    writer.name("table").value(tableName);
                    writer.flush();
                    writer.name("columns").beginArray();
                    writer.flush();
                    // Finds the SQLTable again by name, ignoring case, to list its columns.
                    Optional<SQLTable> table = schema.get()
                            .getTables()
                            .stream()
                            .filter(sqlTable -> sqlTable.getName().equalsIgnoreCase(tableName))
                            .findAny();

                    assert table.isPresent();
                    table.get()
                            .getColumns()
                            .forEach(column -> {
                                try {
                                    writer.beginObject();
                                    writer.name("name").value(column.getName());
                                    writer.name("type").value(column.getDatatype());
                                    writer.endObject();
                                    writer.flush();
                                } catch (IOException e) {
                                    // forEach cannot throw checked exceptions, so write failures
                                    // escape as RuntimeException and are not caught by this
                                    // method.
                                    throw new RuntimeException(e);
                                }
                            });
                    writer.endArray();
                    writer.flush();

                    // A one-element array, so the lambda can replace the running total while the
                    // variable stays effectively final.
                    BigInteger[] entries = {BigInteger.ZERO};
                    // Reads only rows whose table name equals this table's, ignoring case.
                    Stream<SQLDatabaseConnection.Row> rowStream = databaseConnection.read(
                            row -> row.getTable().getName().equalsIgnoreCase(tableName)
                    );
                    writer.name("entries").beginArray();
                    writer.flush();
                    rowStream
                            .forEach(row -> {
                                entries[0] = entries[0].add(BigInteger.ONE);

                                // Every row is counted, but in counting mode no object is written,
                                // so entries stays an empty array.
                                if (!finalCountOnly) {
                                    try {
                                        writer.beginObject();
                                        row.getColumns()
                                                .forEach(c -> {
                                                    Optional<DatabaseConnection.Value> value = row.get(c);

                                                    // A column with no value is left out of that row's
                                                    // object instead of being written as null.
                                                    if (value.isPresent()) {
                                                        try {
                                                            writer.name(c.getName()).value(value.get().get());
                                                        } catch (IOException e) {
                                                            throw new RuntimeException(e);
                                                        }
                                                    }
                                                });
                                        writer.endObject();
                                    } catch (IOException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            });
                    writer.endArray();
                    // Written after entries, once the stream has been fully consumed, and as a
                    // string, so a table with 3 rows yields "rows":"3".
                    writer.name("rows").value(entries[0].toString());
                    writer.flush();

                    writer.endObject();
                    writer.flush();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            writer.endArray();
            writer.flush();
        } catch (DatabaseRoleNotActivatedException exception) {
            displayError(resp, HttpServletResponse.SC_NOT_IMPLEMENTED, exception.getMessage());
        } catch (DatabaseNotInitiatedException exception) {
            displayError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception.getMessage());
        }
    }

    /**
     * Defaults to .* so that every table matches. A present table parameter replaces it, compiled
     * case-insensitively. A parameter key with no value keeps the default.
     */
    private Pattern getTablePattern(HttpServletRequest req) {
        Pattern tablePattern = Pattern.compile(".*", Pattern.CASE_INSENSITIVE);
        if (req.getParameterMap().containsKey("table")) {
            String pattern = req.getParameter("table");

            if (pattern != null) {
                tablePattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            }
        }
        return tablePattern;
    }
}
