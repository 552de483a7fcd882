/*
 * Starts a separate HTTP server process for the tests and routes this JVM's HTTP traffic to it.
 * Before each use, it copies stubs/newsstand into a temporary directory and picks a free port. It
 * then launches stubs/NewsstandServer.java on that port and copy, and waits for the server's
 * start-up line. A daemon thread gathers every later output line, which are request lines, into
 * requests. after() kills the process.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Vector;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;

/**
 * Test rule: runs the stand-in server stubs/NewsstandServer.java, as the README starts it, on a
 * copy of its content in a free port, and points this JVM's HTTP proxy at it. It keeps the
 * request lines the server prints.
 */
final class Newsstand extends ExternalResource {
    /**
     * A Vector, because the reader thread adds lines while the test thread reads them.
     */
    final List<String> requests = new Vector<String>();
    Path content;
    private Process process;

    @Override
    protected void before() throws IOException {
        content = Files.createTempDirectory("newsstand");
        Path source = new File("stubs/newsstand").toPath();
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk yields each directory before its contents, so a copied directory exists
            // empty before its files land in it; the root maps to content itself, still empty.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, content.resolve(source.relativize(file).toString()),
                           StandardCopyOption.REPLACE_EXISTING);
            }
        }
        int port;
        // Port 0 lets the system pick a free port, which is released again before the server binds
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The server runs as a single source file under this JVM's own java launcher.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/NewsstandServer.java", String.valueOf(port), content.toString())
                  .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        // readLine blocks until the server prints its banner, or returns null if the process ends
        // first.
        String first = out.readLine();
        if (first == null || !first.startsWith("newsstand stand-in on port")) {
            throw new IOException("the stand-in did not start: " + first);
        }
        // The thread ends when the stream closes, which happens once after() kills the process.
        Thread reader = new Thread(() -> {
            try {
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    requests.add(line);
                }
            } catch (IOException ex) {
                // the server has stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
        // The proxy properties are JVM-wide and stay set after after().
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @Override
    protected void after() {
        process.destroy();
    }
}
