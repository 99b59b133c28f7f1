package standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;

/**
 * Stands in for an IP camera on the LAN. It answers the app's LAN search (through {@link StandInLan}) with its record,
 * the comma-separated fields DeviceSearchThread reads; it applies a network setting (DeviceSearchThread.setSetting)
 * addressed to its MAC, so that its new address shows in the next search; and it answers
 * GET cgi-bin/admin/param.cgi?action=list&group=Network.BootProto over HTTP with Basic auth (401 + challenge first).
 * Its HTTP server listens on the loopback address it is made with (127.0.0.x, so that cameras differ by IP) and a
 * free port, which its record names. A new IP changes the record only: the server keeps its first address.
 */
public class StandInIpCam implements Closeable {
    private final String mac, user, password;
    private final ServerSocket server;
    private String name, ip, netmask = "255.0.0.0", gateway = "127.0.0.1", dns = "127.0.0.1", bootProto = "dhcp";

    public StandInIpCam(String name, String ip, String mac, String user, String password) throws IOException {
        this.name = name;
        this.ip = ip;
        this.mac = mac;
        this.user = user;
        this.password = password;
        server = new ServerSocket(0, 50, InetAddress.getByName(ip));
        Thread thread = new Thread(this::serve, "StandInIpCam " + name);
        thread.setDaemon(true);
        thread.start();
    }

    /** the search answer: vendor, opcode 02, model, proj, name, ip, port, netmask, gateway, dns, mac, dev, note */
    synchronized String record() {
        return String.join(",", "JalsaRia", "02", "IPC100", "IPCAM", name, ip, "" + server.getLocalPort(), netmask,
                gateway, dns, mac, "eth0", bootProto);
    }

    /** a setting record (opcode 03, same fields; the note is dhcp or static) if it names this camera's MAC */
    synchronized void apply(String[] fields) {
        if (fields.length > 12 && mac.equalsIgnoreCase(fields[10])) {
            name = fields[4];
            ip = fields[5];
            netmask = fields[7];
            gateway = fields[8];
            dns = fields[9];
            bootProto = fields[12];
        }
    }

    private synchronized String bootProto() {
        return bootProto;
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                answer(socket);
            } catch (IOException | RuntimeException e) {
                // closed, or a broken request: the next one is served
            }
        }
    }

    /** one request per connection; the app sends the target without a leading '/' */
    private void answer(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), ISO_8859_1));
        String target = in.readLine().split(" ")[1].replaceFirst("^/", "");
        String auth = null;
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            if (line.toLowerCase().startsWith("authorization: basic ")) {
                auth = line.substring(21).trim();
            }
        }
        String status = "200 OK", challenge = "", body;
        if (!target.equals("cgi-bin/admin/param.cgi?action=list&group=Network.BootProto")) {
            status = "404 Not Found";
            body = "Not Found\r\n";
        } else if (!Base64.getEncoder().encodeToString((user + ":" + password).getBytes(ISO_8859_1)).equals(auth)) {
            status = "401 Unauthorized";
            challenge = "WWW-Authenticate: Basic realm=\"IP camera\"\r\n";
            body = "Unauthorized\r\n";
        } else {
            body = "root.Network.BootProto=" + bootProto() + "\r\n";
        }
        socket.getOutputStream().write(("HTTP/1.1 " + status + "\r\n" + challenge + "Content-Type: text/plain\r\n"
                + "Content-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes(ISO_8859_1));
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
