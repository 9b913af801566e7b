/*
 * Exercises the database service end to end over HTTP. Before each test a fresh service from
 * DatabaseHost is served by Jetty on a free port, and requests go to /command/database/<command>
 * through HttpURLConnection. The helpers build on one another: call sends a request, status and
 * answer read its code or body, query parses the body into ResponseEntry lists, and init sets up
 * the tables and rows. The tests check status codes (200, 400, 500, 501), CORS headers on OPTIONS,
 * and the rows that query returns after insert, update and delete.
 */
package service.database;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import host.DatabaseHost;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import service.database.command.QueryDatabase.ResponseEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class SQLDatabaseServiceTest {
    /**
     * Insert bodies for the person table; age is sent as a string even though its column is
     * INTEGER, and query returns it as "30".
     */
    private static final String ANN = "{\"table\":\"person\",\"values\":{\"name\":\"ann\",\"age\":\"30\"}}";
    private static final String BOB = "{\"table\":\"person\",\"values\":{\"name\":\"bob\",\"age\":\"40\"}}";

    /**
     * Both fields are rebuilt for every test, so each test gets a new in-memory connection with no
     * tables or rows.
     */
    private SQLDatabaseService service;
    private Server server;

    @Before
    public void serve() throws Exception {
        service = DatabaseHost.createService();
        // Port 0 lets the operating system choose a free port; call reads the bound port back from
        // the connector.
        server = DatabaseHost.serve(service, 0);
    }

    @After
    public void stopServer() throws Exception {
        // Only Jetty is stopped; the service is dropped, and the next test builds a new one.
        server.stop();
    }

    private HttpURLConnection call(String method, String command, String body) throws IOException {
        // Jetty's Server(InetSocketAddress) constructor creates a single ServerConnector, and
        // getLocalPort gives the port that port 0 was bound to.
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        URL url = new URL("http://localhost:" + port + "/command/database/" + command);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        // Output is enabled only when there is a body; call returns without reading, so the
        // response is fetched when the caller asks for its code or stream.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    private int status(String method, String command, String body) throws IOException {
        // getResponseCode returns 4xx and 5xx codes without throwing, which lets the tests check
        // failures.
        return call(method, command, body).getResponseCode();
    }

    private String answer(String command) throws IOException {
        // getInputStream throws IOException on a 4xx or 5xx status, so answer suits only commands
        // that succeed.
        try (InputStream input = call("GET", command, null).getInputStream()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private List<ResponseEntry> query(String parameters) throws IOException {
        // The TypeToken keeps the element type, so Gson builds ResponseEntry objects; parameters
        // is either empty or begins with "?".
        return new Gson().fromJson(answer("query" + parameters), new TypeToken<List<ResponseEntry>>() {}.getType());
    }

    /**
     * The status codes of init and the inserts are ignored; for example, init(ANN, BOB) leaves two
     * person rows.
     */
    private void init(String... rows) throws IOException {
        status("POST", "init", null);
        for (String row : rows) {
            status("PUT", "insert", row);
        }
    }

    private List<Map<String, String>> personEntries() throws IOException {
        // The pattern "person" is expected to match one table only, so the first entry is the
        // person table.
        return query("?table=person").get(0).getEntries();
    }

    @Test
    public void initCreatesTheTables() throws IOException {
        assertEquals("false", answer("initiated"));
        assertEquals(200, status("POST", "init", null));
        assertEquals("true", answer("initiated"));
    }

    @Test
    public void insertedRowIsQueried() throws IOException {
        init();
        // The table and column names are sent in upper case, yet the test expects them stored
        // under "person" and "name".
        assertEquals(200, status("PUT", "insert", "{\"table\":\"PERSON\",\"values\":{\"NAME\":\"ann\",\"age\":\"30\"}}"));

        List<ResponseEntry> tables = query("");
        // With no parameters, every schema table is returned (person and city), so person is
        // picked by name and not by position.
        assertEquals(2, tables.size());
        ResponseEntry person = tables.stream().filter(table -> table.getTable().equals("person")).findAny().orElseThrow();
        // Index 1 is age because columns keep the schema order in DatabaseHost: name, then age.
        assertEquals("INTEGER", person.getColumns().get(1).getType());
        assertEquals(List.of(Map.of("name", "ann", "age", "30")), person.getEntries());
        assertEquals(BigInteger.ONE, person.getRows());
    }

    @Test
    public void queryPicksTablesByPatternAndCountsOnly() throws IOException {
        init(ANN);

        // The upper-case regular expression must match "person" but not "city"; count_only empties
        // the entries but still counts one row.
        List<ResponseEntry> tables = query("?table=PERS.*&count_only=true");
        assertEquals(1, tables.size());
        assertEquals("person", tables.get(0).getTable());
        assertEquals(List.of(), tables.get(0).getEntries());
        assertEquals(BigInteger.ONE, tables.get(0).getRows());
        // %2B decodes to "+", making the pattern "PER.+"; an unencoded "+" in a query string
        // decodes to a space.
        assertEquals("person", query("?table=PER.%2B").get(0).getTable());
    }

    @Test
    public void updateSetsNewColumnsOnMatchingRows() throws IOException {
        init(ANN, BOB);

        // Rows matching oldRow (name ann) get newRow's age; their name stays, bob is unchanged,
        // and row order is kept.
        assertEquals(200, status("POST", "update", "{\"table\":\"person\",\"oldRow\":{\"name\":\"ann\"},\"newRow\":{\"age\":\"31\"}}"));
        assertEquals(List.of(Map.of("name", "ann", "age", "31"), Map.of("name", "bob", "age", "40")), personEntries());
    }

    @Test
    public void deleteRemovesMatchingRows() throws IOException {
        init(ANN, BOB);

        // Delete is accepted both as POST and as DELETE.
        assertEquals(200, status("POST", "delete", "{\"table\":\"person\",\"values\":{\"name\":\"bob\"}}"));
        assertEquals(List.of(Map.of("name", "ann", "age", "30")), personEntries());
        assertEquals(200, status("DELETE", "delete", "{\"table\":\"person\",\"values\":{\"name\":\"ann\"}}"));
        assertEquals(List.of(), personEntries());
    }

    @Test
    public void optionsAnswerAllowedMethodsAndOrigin() throws IOException {
        // No Origin header is sent, so only the presence of the allow-origin header is checked.
        HttpURLConnection insert = call("OPTIONS", "insert", null);
        assertEquals("PUT", insert.getHeaderField("Access-Control-Allow-Methods"));
        assertNotNull(insert.getHeaderField("Access-Control-Allow-Origin"));

        HttpURLConnection delete = call("OPTIONS", "delete", null);
        assertEquals("DELETE", delete.getHeaderField("Access-Control-Allow-Methods"));
        assertNotNull(delete.getHeaderField("Access-Control-Allow-Origin"));
    }

    @Test
    public void stoppedServiceAnswersNotImplementedUntilStarted() throws IOException {
        // Only the service is stopped, not Jetty, so commands still arrive and answer 501 until
        // start is called again.
        service.stop();
        assertEquals(501, status("POST", "init", null));
        assertEquals(501, status("GET", "initiated", null));

        service.start();
        assertEquals(200, status("POST", "init", null));
    }

    @Test
    public void badRequestsAnswer400() throws IOException {
        init();

        // Each of these gives 400: an unknown table, an unknown column in oldRow, an empty value
        // and an empty body.
        assertEquals(400, status("PUT", "insert", "{\"table\":\"country\",\"values\":{\"name\":\"ann\"}}"));
        assertEquals(400, status("POST", "update", "{\"table\":\"person\",\"oldRow\":{\"zip\":\"1\"},\"newRow\":{\"age\":\"1\"}}"));
        assertEquals(400, status("POST", "delete", "{\"table\":\"person\",\"values\":{\"name\":\"\"}}"));
        assertEquals(400, status("PUT", "insert", ""));
    }

    @Test
    public void dataCommandsBeforeInitAnswer500() throws IOException {
        // Without init, the data commands give 500 rather than 400.
        assertEquals(500, status("PUT", "insert", ANN));
        assertEquals(500, status("GET", "query", null));
        assertEquals(500, status("POST", "delete", ANN));
    }
}
