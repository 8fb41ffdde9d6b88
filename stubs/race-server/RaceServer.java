import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Date;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the online race server (http://race.example/), a game's server that is not rebuilt.
 * It listens on this machine only and answers every request with 200 OK, which is all RaceCanvas
 * asks of it to enter the pet in the midnight race; each request is logged. The game reaches it
 * through the JVM's HTTP proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the
 * URL in the code stays as it is.
 *
 * Run: java stubs/race-server/RaceServer.java [port]   (port 8080 if none is given)
 */
public final class RaceServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                System.out.println(new Date() + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                        + " from " + exchange.getRemoteAddress() + ": entered, 200");
                byte[] body = "entered\n".getBytes("US-ASCII");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Race server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
