package standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the LAN that the app's device search reaches (native DeviceSearchThread in stubs/native/streamer.c):
 * one UDP socket on 127.0.0.1 and a free port, which a test names in the system property "droidguard.search.port".
 * A search ("JalsaRia,01") is answered, one datagram each, with the record of every camera it holds and every raw
 * record it was given (other kinds of device, malformed answers). A setting ("JalsaRia,03,...") goes to every
 * camera, and the one whose MAC it names applies it.
 */
public class StandInLan implements Closeable {
    public final List<StandInIpCam> cameras = new CopyOnWriteArrayList<>();
    public final List<String> records = new CopyOnWriteArrayList<>();
    private final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());

    public StandInLan() throws SocketException {
        Thread thread = new Thread(this::serve, "StandInLan");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void serve() {
        byte[] buf = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                String message = new String(buf, 0, packet.getLength(), ISO_8859_1);
                if (message.startsWith("JalsaRia,01")) {
                    List<String> answers = new ArrayList<>();
                    for (StandInIpCam camera : cameras) {
                        answers.add(camera.record());
                    }
                    answers.addAll(records);
                    for (String answer : answers) {
                        byte[] data = answer.getBytes(ISO_8859_1);
                        socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                    }
                } else if (message.startsWith("JalsaRia,03,")) {
                    for (StandInIpCam camera : cameras) {
                        camera.apply(message.split(",", -1));
                    }
                }
            } catch (Exception e) {
                // closed
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
