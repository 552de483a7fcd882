import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the newsstand and update servers that the reader talks to
 * (http://newsstand.example/... and http://updates.example/...), which can't be had. It serves
 * the content folder, whatever host a request names, so the MIDlet reaches it through the JVM's
 * proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 *
 * <pre>
 * GET /online/index.php?journal=CODE&amp;number=N  CONTENT/online/CODE/N.txt (0: the issue index)
 * GET /online/comment.php?journal=J              CONTENT/online/J/comments.txt
 * POST /online/comment.php?journal=J             its body becomes a new line of that file
 * GET /online/obnov.php                          an empty answer
 * GET any other path                             the file under CONTENT at that path, else 404
 * </pre>
 *
 * Start: java stubs/NewsstandServer.java PORT CONTENT
 */
public final class NewsstandServer {

    private final Path content;

    private NewsstandServer(Path content) {
        this.content = content;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        NewsstandServer newsstand = new NewsstandServer(Paths.get(args[1]));
        server.createContext("/", newsstand::handle);
        server.start();
        System.out.println("newsstand stand-in on port " + args[0] + ", content " + args[1]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        System.out.println(exchange.getRequestMethod() + " " + uri);
        if (path.equals("/online/obnov.php")) {
            send(exchange, 200, new byte[0]);
        } else if (path.equals("/online/index.php")) {
            sendFile(exchange, "online/" + parameter(uri, "journal") + "/" + parameter(uri, "number") + ".txt");
        } else if (path.equals("/online/comment.php") && exchange.getRequestMethod().equals("POST")) {
            addComment(exchange, content.resolve("online/" + parameter(uri, "journal") + "/comments.txt"));
        } else if (path.equals("/online/comment.php")) {
            sendFile(exchange, "online/" + parameter(uri, "journal") + "/comments.txt");
        } else {
            sendFile(exchange, path.substring(1));
        }
    }

    /** A query parameter's value, or "" without it. */
    private static String parameter(URI uri, String name) {
        String query = uri.getQuery() == null ? "" : uri.getQuery();
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    /** A posted comment (its Windows-1251 bytes) becomes a new CR LF line of the journal's comments. */
    private static void addComment(HttpExchange exchange, Path comments) throws IOException {
        if (!Files.isDirectory(comments.getParent())) {
            send(exchange, 404, "not found".getBytes("UTF-8"));
            return;
        }
        byte[] line = exchange.getRequestBody().readAllBytes();
        Files.write(comments, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        Files.write(comments, "\r\n".getBytes("US-ASCII"), StandardOpenOption.APPEND);
        send(exchange, 200, new byte[0]);
    }

    private void sendFile(HttpExchange exchange, String relative) throws IOException {
        Path file = content.resolve(relative);
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "not found".getBytes("UTF-8"));
            return;
        }
        send(exchange, 200, Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
