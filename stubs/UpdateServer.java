// Stand-in for the game's update server, which can't be had here. Run from the project's root:
//   java stubs/UpdateServer.java
// It listens on localhost:8000. GET /vs answers the text of stubs/nirvana/NirvanaOnline/vs, and
// GET /NirvanaOnline.zip answers the files of that folder zipped, with Content-Length.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {

    static final Path CLIENT = Paths.get("stubs", "nirvana", "NirvanaOnline");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        server.createContext("/vs", exchange -> send(exchange, Files.readAllBytes(CLIENT.resolve("vs"))));
        server.createContext("/NirvanaOnline.zip", exchange -> send(exchange, zipClient()));
        server.start();
        System.out.println("update server stand-in on http://localhost:8000/");
    }

    static byte[] zipClient() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.list(CLIENT)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                zip.putNextEntry(new ZipEntry(file.getFileName().toString()));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
