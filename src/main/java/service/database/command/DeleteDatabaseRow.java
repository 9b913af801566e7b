/*
 * Deletes every row of one table that matches the column values in a JSON body, accepting either
 * DELETE or POST. The handler checks the role and initiation, parses the body with Gson, resolves
 * the table and columns through the base class helpers, and passes a RowMatcher to the
 * connection's delete. Each failure type maps to its own HTTP status.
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

public class DeleteDatabaseRow extends AbstractDatabaseCommand {
    /**
     * Gson target for a body such as {"table":"users","values":{"name":"bob"}}. The values name
     * the columns a row must match to be deleted.
     */
    public static class RequestData {
        private String table;
        private Map<String, String> values;

        public String getTable() {
            return table;
        }

        public void setTable(String table) {
            this.table = table;
        }

        public Map<String, String> getValues() {
            return values;
        }

        public void setValues(Map<String, String> values) {
            this.values = values;
        }
    }

    @Override
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        super.doOptions(req, resp);
        setAccessControlAllowOriginHeader(req, resp);
        // Advertises DELETE for cross-origin preflight, although POST reaches the same code.
        resp.setHeader("Access-Control-Allow-Methods", "DELETE");
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // DELETE and POST share one implementation.
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        setAccessControlAllowOriginHeader(req, resp);

        try {
            // Runs before the body is read, so an inactive role or an uninitiated database is
            // reported even when the body is malformed.
            checkDatabaseInitiated();
            RequestData requestData = new Gson().fromJson(req.getReader(), RequestData.class);
            // Gson returns null when the reader holds no JSON at all.
            if (requestData == null) {
                throw new InvalidRequestDataException("Request body is empty or has an invalid format");
            }

            SQLTable table = getTableParameter(requestData.getTable());
            Map<Column, DatabaseConnection.Value> values = getColumnValuesParameter(requestData.getValues(), table);

            SQLDatabaseConnection databaseConnection = getDatabaseConnection();
            // No count of removed rows is checked before answering 200.
            databaseConnection.delete(new RowMatcher(values, table));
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
