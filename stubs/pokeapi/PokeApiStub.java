// Stand-in for the pokemon web API, whose server cannot be had here: a small local HTTP server
// that answers PokemonRepository's calls from the data file pokemon.txt (one name a line).
// Start it from the project folder: java stubs/pokeapi/PokeApiStub.java [port]
package pokeapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

public final class PokeApiStub {
    /** The port of the app's pokemon_base_url string. */
    public static final int DEFAULT_PORT = 8765;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Pokemon API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /**
     * Serves GET /pokemon (the list: count and results) and GET /pokemon/{name} (one entry, or 404
     * for an unknown name) on 127.0.0.1:port; port 0 takes a free one.
     */
    public static HttpServer start(int port) throws IOException {
        List<String> names = Files.readAllLines(Path.of("stubs/pokeapi/pokemon.txt"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/pokemon/";
        server.createContext("/pokemon", exchange -> {
            String name = exchange.getRequestURI().getPath().replaceAll("^/pokemon/?|/$", "");
            if (name.isEmpty()) {
                // Every name is listed, ignoring limit and offset, with no next or previous keys;
                // the real API pages this list.
                String results = names.stream().map(n -> entry(base, n)).collect(Collectors.joining(","));
                reply(exchange, 200, "{\"count\":" + names.size() + ",\"results\":[" + results + "]}");
            } else if (names.contains(name)) {
                // The real API returns the full pokemon record here, not only name and url.
                reply(exchange, 200, entry(base, name));
            } else {
                reply(exchange, 404, "{\"message\":\"Not found\",\"status\":\"404\"}");
            }
        });
        server.start();
        return server;
    }

    private static String entry(String base, String name) {
        return "{\"name\":\"" + name + "\",\"url\":\"" + base + name + "/\"}";
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
