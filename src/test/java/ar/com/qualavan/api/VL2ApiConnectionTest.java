/*
 * Checks that VL2ApiConnection reports three failures the same way, as ApiException with code
 * E_999: a refused connection, a 200 answer whose body is HTML and not JSON, and an HTTP error
 * status. The first case uses a port freed by a closed ServerSocket. The other two use an
 * in-process HttpServer that records each method and path it receives and returns the same HTML
 * body to every request.
 */
package ar.com.qualavan.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

/** Whatever goes wrong with a request, the caller gets ApiException with E_999. */
class VL2ApiConnectionTest {

    @Test
    void anyFailureBecomesE999() throws Exception {
        int closedPort;
        // Port 0 makes the OS choose a free port, and closing the socket at once leaves nothing
        // listening there when the request is made.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ApiException refused = assertThrows(ApiException.class,
                () -> new VL2ApiConnection("http://localhost:" + closedPort, 2000).getServerVersion());
        assertEquals(ApiReturnCode.E_999, refused.getCode());

        List<String> hits = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.add(exchange.getRequestMethod() + " " + path);
            byte[] body = "<html>Servicio no disponible</html>".getBytes(StandardCharsets.UTF_8);
            // Only paths ending in /version get 503, so authenticate fails while parsing a 200
            // HTML body and getServerVersion fails on the status code.
            exchange.sendResponseHeaders(path.endsWith("/version") ? 503 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            VL2ApiConnection api = new VL2ApiConnection("http://localhost:" + server.getAddress().getPort(), 2000);
            ApiException notJson = assertThrows(ApiException.class, () -> api.authenticate("cajero", "clave", "DKT_1.0", ""));
            assertEquals(ApiReturnCode.E_999, notJson.getCode());
            ApiException httpError = assertThrows(ApiException.class, api::getServerVersion);
            assertEquals(ApiReturnCode.E_999, httpError.getCode());
            // The recorded hits show that each call reached the server once, as POST and GET
            // respectively, so both errors came from the answer and not from a request that never
            // went out.
            assertEquals(List.of("POST /client/authenticate", "GET /client/version"), hits);
        } finally {
            // stop(0) closes the server without waiting for open exchanges, which frees the port.
            server.stop(0);
        }
    }
}
