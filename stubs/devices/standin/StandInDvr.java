package standin;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Stands in for a DVR: answers what DVRHttpCmder, DVRLogin, DDNSURLRequest and DVRStreamer send
 * (shared/notes/protocols.md §1), in the "KEY=[VALUE]" lines StringParser reads, from the state below.
 * <p>
 * Auth: every command but info.get and video.vdo needs HTTP Basic with {@link #user}/{@link #password}; a request
 * without it (or with wrong ones) gets 401 + WWW-Authenticate: Basic, which the app's Apache client answers by sending
 * them, and SyncHttpURLConnection sends them at once. Commands that carry THREAD_ID must name the session that
 * /auth/login opened, else the reply is "Command error". Forcekick.set ends the session (and its stream).
 * <p>
 * showch.set?ch1=V&amp;...: the channels to send, V = 0 off, 1 main stream, 2 sub stream (a channel not named is off).
 * StreamType.set?VStream sends every channel's sub stream. A main stream frame is mainWidth x mainHeight, a sub stream
 * one subWidth x subHeight.
 * <p>
 * video.vdo streams, every 300 ms, a frame of each channel shown, as records that the native stand-in
 * (stubs/native/streamer.c) reads. Each record is a 22-byte header, big-endian, then its payload:
 * <pre>
 *  offset size
 *   0     4   magic "DVRF"
 *   4     1   channel, 0-based; 255 = no channel: while none is shown the DVR keeps the connection alive with such a
 *             header-only record every 300 ms (codec 2, width = height = length = 0), which the native reader drops
 *             as it drops any record for a channel the site does not have
 *   5     1   codec: 0 MJPEG (payload: a JPEG file), 2 H264 (payload: the decoded picture, RGB565 pixels,
 *             2 bytes each, little-endian, width*height of them); 1 MPEG4 and 3 HEVC would carry RGB565 too;
 *             254 = sound (payload: PCM16 little-endian, mono, 8 kHz; width = height = 0): while audio.set?ON,
 *             each channel shown has one after its picture, 300 ms of a tone of (channel + 1) * 400 Hz;
 *             255 = end of the playback data (no payload, width = height = 0)
 *   6     2   width
 *   8     2   height
 *  10     4   payload length
 *  14     8   the frame's time, epoch ms (the DVR's local time written as UTC)
 * </pre>
 * <p>
 * Playback (Playback.set?START, event.set): the DVR streams the channels shown (showpbch.set) from its recording, frame
 * times from {@link #pbPosition}; each frame sent is one second of the recording at 1X, so the position moves by
 * {@link #pbSpeed} seconds a frame unless paused. When it reaches {@link #recordEnd} the DVR sends the codec-255 end
 * record once and holds (paused) on the last second.
 * event.get?START|NEXT|PRE pages through {@link #events} (eventsPerPage a page), START with the optional filter
 * CH (0-based), Type (0 A, 1 M, 2 L, 3 S), Start/End (seconds); an event's play index is its place in the list.
 * regPNS.set (push registration, no auth) answers "UID:&lt;uid&gt;&lt;br&gt;": the UID sent, or a new one.
 * <p>
 * auth/config.get answers {@link #config}, the setup menu, as the HTML table DVRConfig reads; auth/config.set?N[i]=v&amp;...
 * (N the option's name with '_' for ' ', [i] the entry of a "," separated value, none = the whole value, v URL-encoded)
 * stores the values and answers "Success", or "Unsupported" and stores nothing when it names an option it does not have.
 */
public class StandInDvr extends StandInServer {
    public static final int MAGIC = 0x44565246; // "DVRF"

    // what the DVR is: set by a test before it connects
    public String user = "admin", password = "1234";
    public int modelId = 112, brandId = 0; // 112 = DG700: streams 1 main, 2 sub
    public String[] titles = { "Gate", "Yard", "", "Hall" }; // one per channel
    public int[] domeProtocol = new int[4], domeId = new int[4]; // one per channel; protocol 0 = no dome
    public String hwVer = "1.0", swVer = "1011-1005-1006-8860";
    public int mainWidth = 352, mainHeight = 288, subWidth = 176, subHeight = 144;
    public boolean mjpeg = false; // frames as JPEG (MJPEG=[1] in the login reply) instead of RGB565
    public String mac = "00:1A:2B:3C:4D:5E"; // info.get?MAC, and the key of the QR code's credentials
    public long recordStart = 0, recordEnd = 0; // the recording span, seconds (local time as UTC); none when end <= start
    public final List<Event> events = new ArrayList<>(); // the event log; an event's play index is its place here
    public int eventsPerPage = 10;
    public int[] relays = { 0, 0 }; // relay outputs A, B, ...: 0 off, 1 on

    /** one event of the log: its time (seconds), 1-based channel and type (A alarm, M motion, L video loss, S) */
    public static class Event {
        public final long time;
        public final int ch;
        public final char type;

        public Event(long time, int ch, char type) {
            this.time = time;
            this.ch = ch;
            this.type = type;
        }
    }
    /** the setup menu, a row per option in DVRConfig's 12 cells: NAME (its level = the spaces before '['), VALUE, ITEMS,
     *  ITEMSCOUNT, TYPE, [MIN], [MAX], [DELTA], ENABLE, UNIT, LANGNAME1, LANGITEM1; VALUE and ITEMS are "," lists */
    public final List<String[]> config = new ArrayList<>(List.of(
            new String[] { "[Record Setup]", "", "", "", "MENU", "", "", "", "1", "", "Record Setup", "" },
            new String[] { " [Record Mode]", "1", "OFF,ON", "2", "ONOFF", "[0]", "[1]", "[1]", "1", "", "Record Mode", "OFF,ON" },
            new String[] { " [Pre-Alarm Time]", "5", "", "", "INT", "[0]", "[60]", "[1]", "1", "sec", "Pre-Alarm Time", "" }));

    // what the requests set
    public String threadId = null; // the session /auth/login opened, null when none
    public int[] shown = new int[0]; // per channel: 0 off, 1 main, 2 sub
    public boolean vstream = false, audioOn = false;
    public String bandwidth = "LOW";
    public final List<String> dome = Collections.synchronizedList(new ArrayList<>()); // "CH<n> <command>" per dome.set
    public boolean playback = false, paused = false;
    public long pbPosition; // seconds
    public int pbSpeed = 1; // 1, 2, 4 .. 32 forward, -2 .. -32 backward
    public final Map<String, Boolean> push = Collections.synchronizedMap(new LinkedHashMap<>()); // push registrations: UID -> on
    private List<Integer> eventMatches = new ArrayList<>(); // the play indexes the last event.get?START matched
    private int eventPage = 0;
    private int sessions = 0;

    public StandInDvr() throws IOException {
    }

    @Override
    protected void handle(Request r, OutputStream out) throws IOException {
        if (r.path.equals("video.vdo")) {
            stream(r.params().get("THREAD_ID"), out);
        } else {
            synchronized (this) {
                command(r, out);
            }
        }
    }

    private void command(Request r, OutputStream out) throws IOException {
        Map<String, String> p = r.params();
        if (r.path.equals("info.get")) {
            String body = r.first().equals("DeviceInfo") ? "MODEL_ID=[" + modelId + "]\nCHANNELS=[" + titles.length + "]\n"
                    : r.first().equals("HW_VER") ? "HW_VER=[" + hwVer + "]\n"
                    : r.first().equals("SW_VER") ? "SW_VER=[" + swVer + "]\n"
                    : r.first().equals("MAC") ? "MAC=[" + mac + "]\n"
                    : r.first().equals("CAMERA_TITLE") ? "CAMERA_TITLE=[" + encodedTitles() + "]\n"
                    : r.first().equals("PBTime") ? "StartTime=[" + recordStart + "]\nEndTime=[" + recordEnd + "]\n"
                    : r.first().equals("RelayOutStatus") ? relayStatus() : null;
            reply(out, body == null ? 404 : 200, "", body == null ? "Not Found" : body);
            return;
        }
        if (r.path.equals("regPNS.set")) {
            String uid = p.containsKey("UID") ? p.get("UID") : String.format("%08X", 0x1A2B0000 + push.size());
            push.put(uid, r.first().equals("ON"));
            reply(out, 200, "", "UID:" + uid + "<br>");
            return;
        }
        String auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (!auth.equals(r.headers.get("authorization"))) {
            reply(out, 401, "WWW-Authenticate: Basic realm=\"DVR\"\r\n", "<html>Authentication Error</html>");
            return;
        }
        if (r.path.equals("auth/login")) {
            threadId = String.valueOf(1234567 + sessions++);
            shown = new int[titles.length];
            reply(out, 200, "", "ID=[" + threadId + "]\nMODEL_ID=[" + modelId + "]\nBRAND_ID=[" + brandId + "]\nCHANNELS=["
                    + titles.length + "]\nTOTAL_IPCAM_NUM=[0]\nCAMERA_TITLE=[" + encodedTitles() + "]\nTOTAL_PPS=[120]\nMJPEG=["
                    + (mjpeg ? 1 : 0) + "]\nDOME_PROTOCOL=[" + list(domeProtocol) + "]\nDOME_ID=[" + list(domeId) + "]\n");
            return;
        }
        if (p.containsKey("THREAD_ID") && !p.get("THREAD_ID").equals(threadId)) {
            reply(out, 200, "", "Command error");
            return;
        }
        if (r.path.equals("auth/config.get")) {
            StringBuilder table = new StringBuilder("<table><tr><td>Name</td><td>Value</td><td>Items</td><td>ItemCount</td><td>Type</td>"
                    + "<td>Min</td><td>Max</td><td>Delta</td><td>Enable</td><td>Unit</td><td>LangName1</td><td>LangItem1</td></tr>\n");
            for (String[] row : config) {
                table.append("<tr><td>").append(String.join("</td><td>", row)).append("</td></tr>\n");
            }
            reply(out, 200, "", table.append("</table>").toString());
            return;
        }
        if (r.path.equals("auth/config.set")) {
            p.remove("THREAD_ID");
            for (String key : p.keySet()) {
                if (option(key.replaceAll("\\[.*", "")) == null) {
                    reply(out, 200, "", "Unsupported");
                    return;
                }
            }
            for (Map.Entry<String, String> e : p.entrySet()) {
                String[] row = option(e.getKey().replaceAll("\\[.*", ""));
                String value = URLDecoder.decode(e.getValue(), StandardCharsets.UTF_8);
                if (e.getKey().endsWith("]")) {
                    String[] values = row[1].split(",", -1);
                    values[Integer.parseInt(e.getKey().replaceAll(".*\\[|]", ""))] = value;
                    value = String.join(",", values);
                }
                row[1] = value;
            }
            reply(out, 200, "", "Success");
            return;
        }
        switch (r.path) {
            case "showch.set":
            case "showpbch.set":
                for (int ch = 0; ch < shown.length; ch++) {
                    shown[ch] = Integer.parseInt(p.getOrDefault("ch" + (ch + 1), "0"));
                }
                break;
            case "bandwidth.set":
                bandwidth = r.first();
                break;
            case "audio.set":
                audioOn = r.first().equals("ON");
                break;
            case "StreamType.set":
                vstream = r.first().equals("VStream");
                break;
            case "Forcekick.set":
                threadId = null;
                break;
            case "dome.set":
                String move = r.first();
                dome.add("CH" + p.get("CH") + " " + move + (p.get(move).isEmpty() ? "" : "=" + p.get(move)));
                break;
            case "RelayOut.set":
                for (Map.Entry<String, String> e : p.entrySet()) {
                    if (e.getKey().startsWith("RELAYOUT[")) {
                        relays[Integer.parseInt(e.getKey().substring(9, e.getKey().length() - 1))] = Integer.parseInt(e.getValue());
                    }
                }
                break;
            case "event.set":
                startPlayback(events.get(Integer.parseInt(p.get("Index"))).time);
                break;
            case "event.get":
                reply(out, 200, "", eventPage(r.first(), p));
                return;
            case "Playback.set":
                switch (r.first()) {
                    case "START":
                        startPlayback(Long.parseLong(p.get("StartTime")));
                        break;
                    case "STOP":
                        playback = false;
                        break;
                    case "FastForward":
                        pbSpeed = pbSpeed > 0 ? Math.min(pbSpeed * 2, 32) : 2;
                        break;
                    case "FastBackward":
                        pbSpeed = pbSpeed < 0 ? Math.max(pbSpeed * 2, -32) : -2;
                        break;
                    case "PAUSE":
                        paused = true;
                        break;
                    default: // RESUME
                        paused = false;
                        pbSpeed = 1;
                }
                reply(out, 200, "", "Success\nSPEED=[" + (pbSpeed < 0 ? "<< " : ">> ") + Math.abs(pbSpeed) + "]\n");
                return;
            default:
                reply(out, 404, "", "Not Found");
                return;
        }
        reply(out, 200, "", "Success");
    }

    /**
     * The site's QR code, made as StringParser.getUserAndPWFromMD5 reads it: http://127.0.0.1:port/ then the hex of
     * "user:password" in UTF-8, each byte XORed with the byte at the same place (mod 16) of MD5 of the upper-cased MAC.
     */
    public String qrCode() throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest(mac.toUpperCase().getBytes(StandardCharsets.UTF_8));
        byte[] plain = (user + ":" + password).getBytes(StandardCharsets.UTF_8);
        StringBuilder hex = new StringBuilder("http://127.0.0.1:" + port() + "/");
        for (int i = 0; i < plain.length; i++) {
            hex.append(String.format("%02x", (plain[i] ^ key[i % key.length]) & 0xFF));
        }
        return hex.toString();
    }

    private void startPlayback(long from) {
        playback = true;
        paused = false;
        pbSpeed = 1;
        pbPosition = from;
    }

    private String relayStatus() {
        StringBuilder sb = new StringBuilder("TotalRelayOut=[" + relays.length + "]\n");
        for (int i = 0; i < relays.length; i++) {
            sb.append("RelayOut").append((char) ('A' + i)).append("=[").append(relays[i]).append("]\n");
        }
        return sb.toString();
    }

    /** START (matching the filter in p), NEXT or PRE page of the event log, as the event list table */
    private String eventPage(String which, Map<String, String> p) {
        if (which.equals("START")) {
            eventMatches = new ArrayList<>();
            for (int i = 0; i < events.size(); i++) {
                Event e = events.get(i);
                if ((!p.containsKey("CH") || Integer.parseInt(p.get("CH")) == e.ch - 1)
                        && (!p.containsKey("Type") || "AMLS".charAt(Integer.parseInt(p.get("Type"))) == e.type)
                        && (!p.containsKey("Start") || Long.parseLong(p.get("Start")) <= e.time && e.time <= Long.parseLong(p.get("End")))) {
                    eventMatches.add(i);
                }
            }
            eventPage = 0;
        } else if (which.equals("NEXT") && (eventPage + 1) * eventsPerPage < eventMatches.size()) {
            eventPage++;
        } else if (which.equals("PRE") && eventPage > 0) {
            eventPage--;
        }
        if (eventMatches.isEmpty()) {
            return "No available items!";
        }
        StringBuilder sb = new StringBuilder("<html><body><table>\n<tr><td>SW</td><td>NO</td><td>Time</td><td>CH</td><td>Index</td><td>Type</td></tr>\n");
        for (int n = eventPage * eventsPerPage; n < Math.min((eventPage + 1) * eventsPerPage, eventMatches.size()); n++) {
            Event e = events.get(eventMatches.get(n));
            sb.append("<tr><td>0</td><td>").append(n + 1).append("</td><td>").append(e.time).append("</td><td>").append(e.ch)
                    .append("</td><td>").append(eventMatches.get(n)).append("</td><td>").append(e.type).append("</td></tr>\n");
        }
        return sb.append("</table></body></html>").toString();
    }

    /** the row of {@link #config} whose option is named name (spaces or '_'), null if none */
    public String[] option(String name) {
        for (String[] row : config) {
            if (row[0].substring(row[0].indexOf('[') + 1, row[0].length() - 1).replace(' ', '_').equals(name.replace(' ', '_'))) {
                return row;
            }
        }
        return null;
    }

    private static String list(int[] values) {
        return Arrays.stream(values).mapToObj(String::valueOf).collect(Collectors.joining(","));
    }

    /** the titles as CAMERA_TITLE carries them: each UTF-16 unit as %LO%HI */
    private String encodedTitles() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < titles.length; i++) {
            sb.append(i > 0 ? "," : "");
            for (char c : titles[i].toCharArray()) {
                sb.append(String.format("%%%02X%%%02X", c & 0xFF, c >> 8));
            }
        }
        return sb.toString();
    }

    /** sends the frames of the channels shown until the session ends or the app closes the connection */
    private void stream(String session, OutputStream socket) throws IOException {
        socket.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n"
                .getBytes(StandardCharsets.US_ASCII));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket, 1 << 16));
        for (int n = 0;; n++) {
            int[] streams;
            boolean sub, sound, end = false;
            long time;
            synchronized (this) {
                if (threadId == null || !threadId.equals(session)) {
                    return;
                }
                streams = shown.clone();
                sub = vstream;
                sound = audioOn;
                time = playback ? pbPosition * 1000 : System.currentTimeMillis();
                if (playback && !paused) {
                    pbPosition = Math.max(recordStart, pbPosition + pbSpeed);
                    if (pbPosition >= recordEnd) {
                        pbPosition = recordEnd;
                        paused = end = true;
                    }
                }
            }
            boolean sent = false;
            for (int ch = 0; ch < streams.length; ch++) {
                if (streams[ch] != 0) {
                    boolean main = streams[ch] == 1 && !sub;
                    frame(out, ch, main ? mainWidth : subWidth, main ? mainHeight : subHeight, n, time);
                    if (sound) {
                        sound(out, ch, n);
                    }
                    sent = true;
                }
            }
            if (end) { // the end of the playback data: a bare header, codec 255
                out.writeInt(MAGIC);
                out.writeByte(0);
                out.writeByte(255);
                out.write(new byte[16]);
            }
            if (!sent) { // keep-alive: a record of no channel
                out.writeInt(MAGIC);
                out.writeByte(255);
                out.writeByte(2);
                out.write(new byte[8]); // width, height, payload length
                out.writeLong(System.currentTimeMillis());
            }
            out.flush();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** the colour of a channel's picture (0-based channel), as 0xAARRGGBB */
    public static int colour(int ch) {
        return Color.HSBtoRGB(ch / 8f, 0.8f, 0.8f);
    }

    /** one sound record: the n-th 300 ms of the channel's tone, (ch + 1) * 400 Hz */
    private static void sound(DataOutputStream out, int ch, int n) throws IOException {
        byte[] pcm = new byte[2 * 2400];
        for (int i = 0; i < 2400; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * (ch + 1) * 400 * (n * 2400L + i) / 8000));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        out.writeInt(MAGIC);
        out.writeByte(ch);
        out.writeByte(254);
        out.writeInt(0); // width, height
        out.writeInt(pcm.length);
        out.writeLong(System.currentTimeMillis());
        out.write(pcm);
    }

    /** one record: the channel's colour with a white bar that moves with n, at the given time (epoch ms) */
    private void frame(DataOutputStream out, int ch, int w, int h, int n, long time) throws IOException {
        BufferedImage picture = new BufferedImage(w, h, mjpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_USHORT_565_RGB);
        Graphics g = picture.getGraphics();
        g.setColor(new Color(colour(ch)));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillRect(n * 8 % w, 0, 8, h);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        if (mjpeg) {
            ImageIO.write(picture, "jpg", payload);
        } else {
            for (short pixel : ((DataBufferUShort) picture.getRaster().getDataBuffer()).getData()) {
                payload.write(pixel);
                payload.write(pixel >> 8);
            }
        }
        out.writeInt(MAGIC);
        out.writeByte(ch);
        out.writeByte(mjpeg ? 0 : 2);
        out.writeShort(w);
        out.writeShort(h);
        out.writeInt(payload.size());
        out.writeLong(time);
        payload.writeTo(out);
    }
}
