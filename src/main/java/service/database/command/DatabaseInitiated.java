/*
 * Answers GET with a plain-text body of true or false, depending on whether the connection reports
 * the shared schema as initiated. When the role is not active, it sends a 501 error instead.
 */
package service.database.command;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import service.database.exception.DatabaseNotInitiatedException;
import service.database.exception.DatabaseRoleNotActivatedException;

public class DatabaseInitiated extends AbstractDatabaseCommand {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        setAccessControlAllowOriginHeader(req, resp);

        PrintWriter writer = new PrintWriter(resp.getOutputStream());
        try {
            checkDatabaseInitiated();

            writer.print(true);
            writer.flush();
        } catch (DatabaseNotInitiatedException ignored) {
            writer.print(false);
            writer.flush();
        } catch (DatabaseRoleNotActivatedException exception) {
            displayError(resp, HttpServletResponse.SC_NOT_IMPLEMENTED, exception.getMessage());
        }
    }
}
