/*
 * Holds one database connection, schema and running flag in static fields that every database
 * servlet reads. Construction stores the connection and schema, start() turns the flag on only
 * when both are present, and stop() turns it off. registerCommands maps six servlet classes under
 * /command/database/, and those servlets reach the shared state only through the static getters.
 */
package service.database;

import databaseconnector.api.sql.SQLDatabaseConnection;
import databaseconnector.api.sql.SQLSchema;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.servlet.ServletHandler;

import service.RESTService;
import service.database.command.DatabaseInitiated;
import service.database.command.DeleteDatabaseRow;
import service.database.command.InitDatabase;
import service.database.command.InsertIntoDatabase;
import service.database.command.QueryDatabase;
import service.database.command.UpdateDatabaseRow;

public class SQLDatabaseService implements RESTService {
    /**
     * The state is static because Jetty builds each servlet from its Class object, not from this
     * instance. So every command sees whatever the most recent construction stored.
     */
    private static final AtomicReference<SQLDatabaseConnection> databaseConnection = new AtomicReference<>();
    private static final AtomicReference<SQLSchema> schema = new AtomicReference<>();
    private static final AtomicBoolean serviceRunning = new AtomicBoolean(false);

    @Override
    public boolean isRunning() {
        return serviceRunning();
    }

    @Override
    public void start() {
        // Locks on the same object as the constructor, so the null check sees a connection and
        // schema that one construction set together.
        synchronized (SQLDatabaseService.databaseConnection) {
            if (SQLDatabaseService.databaseConnection.get() != null && SQLDatabaseService.schema.get() != null) {
                serviceRunning.set(true);
            }
        }
    }

    @Override
    public void stop() {
        // After this, every command that asks for the connection fails with
        // DatabaseRoleNotActivatedException, which the commands answer with 501.
        serviceRunning.set(false);
    }

    /**
     * Replaces the shared connection and schema for all commands. A null in either forces the flag
     * off, while two non-null arguments leave the flag unchanged until start() runs.
     */
    public SQLDatabaseService(SQLDatabaseConnection databaseConnection, SQLSchema schema) {
        synchronized (SQLDatabaseService.databaseConnection) {
            SQLDatabaseService.databaseConnection.set(databaseConnection);
            SQLDatabaseService.schema.set(schema);

            if (databaseConnection == null || schema == null) {
                serviceRunning.set(false);
            }
        }
    }

    @Override
    public void registerCommands(ServletHandler servletHandler) {
        servletHandler.addServletWithMapping(InitDatabase.class, "/command/database/init");
        servletHandler.addServletWithMapping(DatabaseInitiated.class, "/command/database/initiated");
        servletHandler.addServletWithMapping(QueryDatabase.class, "/command/database/query");
        servletHandler.addServletWithMapping(InsertIntoDatabase.class, "/command/database/insert");
        servletHandler.addServletWithMapping(DeleteDatabaseRow.class, "/command/database/delete");
        servletHandler.addServletWithMapping(UpdateDatabaseRow.class, "/command/database/update");
    }

    public static Optional<SQLDatabaseConnection> getDatabaseConnection() {
        return Optional.ofNullable(databaseConnection.get());
    }

    public static Optional<SQLSchema> getSchema() {
        return Optional.ofNullable(schema.get());
    }

    public static boolean serviceRunning() {
        return serviceRunning.get();
    }
}
