/*
 * Creates the shared schema in the database on POST, after checking only that the service role is
 * active. It answers 200 on return and 501 when the role is inactive.
 */
package service.database.command;

import databaseconnector.api.sql.SQLDatabaseConnection;
import databaseconnector.api.sql.SQLSchema;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import service.database.SQLDatabaseService;
import service.database.exception.DatabaseRoleNotActivatedException;

public class InitDatabase extends AbstractDatabaseCommand {
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        setAccessControlAllowOriginHeader(req, resp);
        try {
            SQLDatabaseConnection databaseConnection = getDatabaseConnection();
            Optional<SQLSchema> schema = SQLDatabaseService.getSchema();
            assert schema.isPresent();
            // Unlike the other commands, this runs without checkDatabaseInitiated, so it is called
            // on every POST whether or not the schema already exists.
            databaseConnection.init(schema.get());

            resp.setStatus(HttpServletResponse.SC_OK);
        } catch (DatabaseRoleNotActivatedException exception) {
            displayError(resp, HttpServletResponse.SC_NOT_IMPLEMENTED, exception.getMessage());
        }
    }
}
