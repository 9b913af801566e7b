/*
 * Rewrites the rows of one table that match the given old column values, using the new column
 * values, on POST. The handler checks the role and initiation, parses a JSON body, resolves the
 * table, and validates both value maps through the base class helpers. It then passes a new Row
 * and a RowMatcher built from the old values to the connection's update, mapping each failure to
 * an HTTP status.
 */
package service.database.command;

import com.google.gson.Gson;

import databaseconnector.api.Column;
import databaseconnector.api.DatabaseConnection;
import databaseconnector.api.sql.SQLDatabaseConnection;
import databaseconnector.api.sql.SQLTable;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import service.database.exception.ColumnNotExistsException;
import service.database.exception.DatabaseNotInitiatedException;
import service.database.exception.DatabaseRoleNotActivatedException;
import service.database.exception.EmptyRecordException;
import service.database.exception.UnknownTableException;
import service.exception.InvalidRequestDataException;

public class UpdateDatabaseRow extends AbstractDatabaseCommand {
    /**
     * Gson target for a body such as
     * {"table":"users","oldRow":{"name":"bob"},"newRow":{"name":"ann"}}. Both maps must name
     * existing columns, and each needs at least one non-empty value.
     */
    public static class RequestData {
        private String table;
        private Map<String, String> oldRow;
        private Map<String, String> newRow;

        public String getTable() {
            return table;
        }

        public void setTable(String table) {
            this.table = table;
        }

        public Map<String, String> getOldRow() {
            return oldRow;
        }

        public void setOldRow(Map<String, String> oldRow) {
            this.oldRow = oldRow;
        }

        public Map<String, String> getNewRow() {
            return newRow;
        }

        public void setNewRow(Map<String, String> newRow) {
            this.newRow = newRow;
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        setAccessControlAllowOriginHeader(req, resp);

        try {
            checkDatabaseInitiated();
            RequestData requestData = new Gson().fromJson(req.getReader(), RequestData.class);

            if (requestData == null) {
                throw new InvalidRequestDataException("Request body is empty or has an invalid format");
            }

            SQLTable table = getTableParameter(requestData.getTable());
            // The old row is validated before the new one, so when both are bad, the old row's
            // error is the one returned.
            Map<Column, DatabaseConnection.Value> oldValues = getColumnValuesParameter(requestData.getOldRow(), table);
            Map<Column, DatabaseConnection.Value> newValues = getColumnValuesParameter(requestData.getNewRow(), table);

            // The new values form a complete Row for the table and are passed as the replacement,
            // not merged here with the matched row.
            SQLDatabaseConnection.Row newRowValues = new SQLDatabaseConnection.Row(newValues, table);

            SQLDatabaseConnection databaseConnection = getDatabaseConnection();
            // The matcher built from the old values decides which rows are replaced. No count of
            // affected rows is checked before answering 200.
            databaseConnection.update(newRowValues, new RowMatcher(oldValues, table));
            resp.setStatus(HttpServletResponse.SC_OK);
        } catch (DatabaseRoleNotActivatedException exception) {
            displayError(resp, HttpServletResponse.SC_NOT_IMPLEMENTED, exception.getMessage());
        } catch (InvalidRequestDataException | UnknownTableException | ColumnNotExistsException | EmptyRecordException exception) {
            displayError(resp, HttpServletResponse.SC_BAD_REQUEST, exception.getMessage());
        } catch (DatabaseNotInitiatedException exception) {
            displayError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception.getMessage());
        }
    }
}
