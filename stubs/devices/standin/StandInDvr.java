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
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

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
 *             255 = end of the playback data (no payload, width = height = 0)
 *   6     2   width
 *   8     2   height
 *  10     4   payload length
 *  14     8   the frame's time, epoch ms (the DVR's local time written as UTC)
 * </pre>
 * auth/config.get answers {@link #config}, the setup menu, as the HTML table DVRConfig reads; auth/config.set?N[i]=v&amp;...
 * (N the option's name with '_' for ' ', [i] the entry of a "," separated value, none = the whole value, v URL-encoded)
 * stores the values and answers "Success", or "Unsupported" and stores nothing when it names an option it does not have.
 * <p>
 * Requests for later jobs (playback, events, relays, dome, push) are answered 404 until they are added to
 * {@link #command}.
 */
public class StandInDvr extends StandInServer {
    public static final int MAGIC = 0x44565246; // "DVRF"

    // what the DVR is: set by a test before it connects
    public String user = "admin", password = "1234";
    public int modelId = 112, brandId = 0; // 112 = DG700: streams 1 main, 2 sub
    public String[] titles = { "Gate", "Yard", "", "Hall" }; // one per channel
    public String hwVer = "1.0", swVer = "1011-1005-1006-8860";
    public int mainWidth = 352, mainHeight = 288, subWidth = 176, subHeight = 144;
    public boolean mjpeg = false; // frames as JPEG (MJPEG=[1] in the login reply) instead of RGB565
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
                    : r.first().equals("CAMERA_TITLE") ? "CAMERA_TITLE=[" + encodedTitles() + "]\n" : null;
            reply(out, body == null ? 404 : 200, "", body == null ? "Not Found" : body);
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
                    + (mjpeg ? 1 : 0) + "]\n");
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
            default:
                reply(out, 404, "", "Not Found");
                return;
        }
        reply(out, 200, "", "Success");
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
            boolean sub;
            synchronized (this) {
                if (threadId == null || !threadId.equals(session)) {
                    return;
                }
                streams = shown.clone();
                sub = vstream;
            }
            boolean sent = false;
            for (int ch = 0; ch < streams.length; ch++) {
                if (streams[ch] != 0) {
                    boolean main = streams[ch] == 1 && !sub;
                    frame(out, ch, main ? mainWidth : subWidth, main ? mainHeight : subHeight, n);
                    sent = true;
                }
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

    /** one record: the channel's colour with a white bar that moves with n */
    private void frame(DataOutputStream out, int ch, int w, int h, int n) throws IOException {
        BufferedImage picture = new BufferedImage(w, h, mjpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_USHORT_565_RGB);
        Graphics g = picture.getGraphics();
        g.setColor(Color.getHSBColor(ch / 8f, 0.8f, 0.8f));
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
        out.writeLong(System.currentTimeMillis());
        payload.writeTo(out);
    }
}
