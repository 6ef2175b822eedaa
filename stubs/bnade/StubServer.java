/*
 * Stand-in for the price site's web API and the app's update server, neither of which can be reached
 * here: a small HTTP server on this machine's loopback that answers from two data files.
 *   GET /wow/auction/realm/{realm}/item/{item}: that realm's listings of that item, as a JSON array of
 *       [seller, realm, buyout, bid, quantity] records ([] when there are none), read from the
 *       listings file, one listing a line: "realm item seller buyout bid quantity".
 *   GET /update.json: the update document, read from its file.
 */
package bnade;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringJoiner;

public class StubServer {
    /** Starts the server on the loopback port given, or a free one for 0. */
    public static HttpServer start(int port, Path listings, Path update) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/wow/auction/realm/", exchange -> {
            // "", wow, auction, realm, {realm}, item, {item}
            String[] path = exchange.getRequestURI().getPath().split("/");
            StringJoiner records = new StringJoiner(",", "[", "]");
            for (String line : Files.readAllLines(listings)) {
                String[] f = line.trim().split("\\s+");
                if (f.length == 6 && f[0].equals(path[4]) && f[1].equals(path[6])) {
                    records.add("[\"" + f[2] + "\"," + f[0] + "," + f[3] + "," + f[4] + "," + f[5] + "]");
                }
            }
            send(exchange, records.toString());
        });
        server.createContext("/update.json", exchange -> send(exchange, Files.readString(update)));
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
