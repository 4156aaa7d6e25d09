/*
 * Stand-in for the Global Scorecard server, a game's server that is not rebuilt here: plain Java
 * on com.sun.net.httpserver, bound to loopback, keeping its entries in memory until it stops.
 * Run it beside the game with `java stubs/scorecard/ScoreServer.java [port]` (8765 by default,
 * the port that game.jad's Scorecard-URL names).
 *
 * A POST adds one entry: its body is the name, the country and the score, one a line. GET and
 * POST both answer with the table, best first, one row a line: rank, name, score, country.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ScoreServer
{
    record Entry(String name, String country, int score) { }

    public static HttpServer start(int port) throws IOException
    {
        List<Entry> entries = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            if ("POST".equals(exchange.getRequestMethod()))
            {
                String[] fields = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n");
                try
                {
                    Entry entry = new Entry(fields[0], fields[1], Integer.parseInt(fields[2].trim()));
                    synchronized (entries)
                    {
                        entries.add(entry);
                    }
                }
                catch (RuntimeException e)
                {
                    status = 400;
                }
            }

            StringBuilder table = new StringBuilder();
            synchronized (entries)
            {
                // A stable sort: equal scores keep the order they came in.
                entries.sort(Comparator.comparingInt(Entry::score).reversed());
                for (int i = 0; i < entries.size(); i++)
                {
                    Entry e = entries.get(i);
                    table.append(i + 1).append(". ").append(e.name()).append(' ').append(e.score()).append(' ').append(e.country()).append('\n');
                }
            }
            byte[] body = table.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Scorecard stand-in on http://localhost:" + port + "/scorecard");
    }
}
