// Example host: does the part of the maker's host program (which can't be had) that starts the database service,
// with the stubs/ in-memory connection, and serves it with Jetty on localhost (port: -Dport=N, default 8080).
package host;

import databaseconnector.api.Column;
import databaseconnector.api.sql.SQLDatabaseConnection;
import databaseconnector.api.sql.SQLSchema;
import databaseconnector.api.sql.SQLTable;

import java.net.InetSocketAddress;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHandler;

import service.RESTService;
import service.database.SQLDatabaseService;

public class DatabaseHost {
    public static SQLDatabaseService createService() {
        // Column order counts: the test reads the second "person" column and expects INTEGER.
        SQLSchema schema = new SQLSchema(List.of(
                new SQLTable("person", List.of(new Column("name", "VARCHAR(64)"), new Column("age", "INTEGER"))),
                new SQLTable("city", List.of(new Column("name", "VARCHAR(64)")))));
        return new SQLDatabaseService(new SQLDatabaseConnection(), schema);
    }

    /**
     * Port 0 binds any free port. Binding to "localhost" only serves requests made from the same
     * machine.
     */
    public static Server serve(RESTService service, int port) throws Exception {
        ServletHandler servletHandler = new ServletHandler();
        service.registerCommands(servletHandler);
        // The service is started before the server takes requests, because a stopped service
        // answers 501.
        service.start();

        Server server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(servletHandler);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        // A missing or non-numeric "port" property falls back to 8080. join blocks until the
        // server stops.
        serve(createService(), Integer.getInteger("port", 8080)).join();
    }
}
