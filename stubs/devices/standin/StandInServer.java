package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The part every stand-in server shares (no device of its own): a raw-socket HTTP/1.1 server on 127.0.0.1 at a free
 * port, a thread per connection, one request per connection (each reply closes it). A request target is taken as sent,
 * with or without a leading '/'. Every request received is logged in {@link #requests} for the tests to read back.
 */
public abstract class StandInServer implements Closeable {

    /** One request as received. path and query are the target without its leading '/', split at the first '?'. */
    public static class Request {
        public String method, target, path, query = "";
        public final Map<String, String> headers = new HashMap<>(); // names in lower case
        public byte[] body;

        /** the query items in order: "K=V" gives K → V, a bare item (ON, LOW, ITSELF) gives item → "" */
        public Map<String, String> params() {
            Map<String, String> params = new LinkedHashMap<>();
            for (String item : query.split("&")) {
                int eq = item.indexOf('=');
                if (!item.isEmpty()) {
                    params.put(eq < 0 ? item : item.substring(0, eq), eq < 0 ? "" : item.substring(eq + 1));
                }
            }
            return params;
        }

        /** the first query item (the command's word, e.g. "DeviceInfo", "LOW", "ON") */
        public String first() {
            return params().keySet().stream().findFirst().orElse("");
        }
    }

    /** "path?query" of every request received, in order */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket server;
    private final List<Socket> open = Collections.synchronizedList(new ArrayList<>());

    protected StandInServer() throws IOException {
        this("127.0.0.1");
    }

    /** listens on this loopback address (127.0.0.x) */
    protected StandInServer(String ip) throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName(ip));
        Thread accept = new Thread(this::accept, getClass().getSimpleName());
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** answers the request on out; the connection is closed afterwards */
    protected abstract void handle(Request request, OutputStream out) throws IOException;

    protected static void reply(OutputStream out, int status, String headers, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Any status other than 200, 302, 400 or 401 goes out with the reason "Not Found" whatever
        // its code, whereas HTTP names 500, for one, "Internal Server Error".
        String reason = status == 200 ? "OK" : status == 302 ? "Found" : status == 400 ? "Bad Request" : status == 401 ? "Unauthorized" : "Not Found";
        out.write(("HTTP/1.1 " + status + " " + reason + "\r\n" + headers + "Content-Type: text/html\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                open.add(socket);
                Thread t = new Thread(() -> serve(socket), getClass().getSimpleName() + " connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] line = readLine(in).split(" ");
            Request r = new Request();
            r.method = line[0];
            r.target = line[1];
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                r.headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
            }
            // The body is read only by Content-Length, so a chunked body, which HTTP/1.1 lets a
            // client send, is neither decoded nor read here.
            r.body = in.readNBytes(Integer.parseInt(r.headers.getOrDefault("content-length", "0")));
            String t = r.target.startsWith("/") ? r.target.substring(1) : r.target;
            int q = t.indexOf('?');
            r.path = q < 0 ? t : t.substring(0, q);
            if (q >= 0) {
                r.query = t.substring(q + 1);
            }
            requests.add(t);
            handle(r, s.getOutputStream());
        } catch (IOException | RuntimeException e) {
            // the client went away or sent no request
        } finally {
            open.remove(socket);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    /** stops listening and closes every open connection (a stream being sent ends) */
    @Override
    public void close() throws IOException {
        server.close();
        synchronized (open) {
            for (Socket s : open) {
                s.close();
            }
        }
    }
}
