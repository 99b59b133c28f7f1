package standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stands in for an IP camera on the LAN. It answers the app's LAN search (through {@link StandInLan}) with its record,
 * the comma-separated fields DeviceSearchThread reads; it applies a network setting (DeviceSearchThread.setSetting)
 * addressed to its MAC, so that its new address shows in the next search.
 * Its HTTP server listens on the loopback address it is made with (127.0.0.x, so that cameras differ by IP) and a
 * free port, which its record names. A new IP changes the record only: the server keeps its first address. It answers:
 * - GET cgi-bin/admin/param.cgi?action=list&group=A,B (the CGI login and network setup): its parameters under those
 *   groups, one "root.name=value" line each, with Basic auth (401 + challenge first).
 * - GET cgi-bin/com/ptz.cgi?continuouspantiltmove=x,y|continuouszoommove=z and cgi-bin/gopreset.cgi?num=n (the CGI PTZ
 *   when {@link #ptz} is on; the app sends them with no credentials): they set the camera's speeds and preset.
 * - ONVIF (when {@link #onvif} is on), SOAP 1.2 POSTs to /onvif/device_service, /onvif/media_service and
 *   /onvif/ptz_service, by the operation element in the body: GetSystemDateAndTime, GetDeviceInformation,
 *   GetCapabilities (Media, PTZ), GetProfiles, GetNodes, GetStreamUri, ContinuousMove, Stop, GotoPreset, SetPreset.
 *   All but the first three need a WS-Security UsernameToken whose PasswordDigest = Base64(SHA1(nonce + created +
 *   password)) and whose Created lies within a day of its clock; a wrong one, an unknown profile, or PTZ on a camera
 *   without it is a SOAP fault (HTTP 400).
 *   A PTZ move sets the camera's pan/tilt/zoom speeds until a Stop.
 * Its stream server (a second free port, named in the stream URIs and as Network.RTSP.Port) stands in for RTSP as
 * the native stand-in (stubs/native/streamer.c, RTSPClient) speaks it: the client sends one line "PLAY path\r\n";
 * path "/token" plays that profile, "/" the first one. The camera then sends 10 pictures a second, each followed by
 * 100 ms of sound, as records of a 22-byte header, big-endian, then the payload: "IPCF", 0, codec (0 MJPEG: a JPEG
 * file; 1 MPEG4, 2 H264, 3 HEVC: the decoded picture as RGB565 little-endian; 254: PCM16 little-endian, mono,
 * 8 kHz), width (2), height (2), payload length (4), the camera's time in epoch ms (8). An unknown path is closed.
 */
public class StandInIpCam extends StandInServer {
    /** one media profile: a stream of this encoding and size at rtsp://ip:port/token */
    public static class Profile {
        final String token, encoding;
        final int width, height;

        public Profile(String token, String encoding, int width, int height) {
            this.token = token;
            this.encoding = encoding;
            this.width = width;
            this.height = height;
        }
    }

    private static final Pattern OPERATION = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<(?:\\w+:)?(\\w+)");
    private static final String NS = "xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
            + " xmlns:tt=\"http://www.onvif.org/ver10/schema\" xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\""
            + " xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\" xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\""
            + " xmlns:ter=\"http://www.onvif.org/ver10/error\"";

    private final String mac, user, password;
    private final ServerSocket streamServer;
    private String name, ip, netmask = "255.0.0.0", gateway = "127.0.0.1", dns = "127.0.0.1", bootProto = "dhcp";
    /** it speaks ONVIF; off, it is a CGI-only camera */
    public volatile boolean onvif = true;
    /** it has pan, tilt and zoom */
    public volatile boolean ptz = true;
    public final List<Profile> profiles = new CopyOnWriteArrayList<>();
    /** the stream paths asked for, in order */
    public final List<String> played = new CopyOnWriteArrayList<>();
    private volatile int streaming = 0;
    private volatile double pan = 0, tilt = 0, zoom = 0;
    private volatile String preset = "";

    // behaviours a test sets
    /** how far its clock runs ahead of the host's, in ms */
    public volatile long clockAhead = 0;
    /** without PTZ, it answers the PTZ capabilities with its fault in a 200 reply */
    public volatile boolean ptzFaultAsReply = false;
    /** its profiles have no video encoder configuration */
    public volatile boolean noVideoEncoder = false;
    /** a PTZ Stop fails (a SOAP fault); the failed ones are counted */
    public volatile boolean failStop = false;
    public volatile int failedStops = 0;

    public StandInIpCam(String name, String ip, String mac, String user, String password) throws IOException {
        super(ip);
        this.name = name;
        this.ip = ip;
        this.mac = mac;
        this.user = user;
        this.password = password;
        profiles.add(new Profile("main", "H264", 640, 360));
        profiles.add(new Profile("sub", "JPEG", 320, 240));
        streamServer = new ServerSocket(0, 50, InetAddress.getByName(ip));
        start(this::serveStreams, "StandInIpCam streams " + name);
    }

    private static void start(Runnable body, String name) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** the streams being sent now */
    public int streaming() {
        return streaming;
    }

    /** the pan speed of the move in progress (0: none) */
    public double pan() {
        return pan;
    }

    /** the search answer: vendor, opcode 02, model, proj, name, ip, port, netmask, gateway, dns, mac, dev, note */
    synchronized String record() {
        return String.join(",", "JalsaRia", "02", "IPC100", "IPCAM", name, ip, "" + port(), netmask,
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

    /** the CGI parameters */
    private synchronized Map<String, String> params() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Brand.ProdNbr", ptz ? "IPC100 IP PTZ" : "IPC100");
        params.put("Network.BootProto", bootProto);
        params.put("Network.RTSP.Port", "" + streamServer.getLocalPort());
        if (ptz) {
            params.put("Properties.PTZ.PTZ", "yes");
        }
        return params;
    }

    /** one request per connection; the app sends CGI targets without a leading '/' */
    @Override
    protected void handle(Request r, OutputStream out) throws IOException {
        String auth = r.headers.getOrDefault("authorization", "").replaceFirst("^Basic ", "");
        String[] reply;
        if (onvif && r.path.matches("onvif/(device|media|ptz)_service")) {
            reply = onvif(new String(r.body, ISO_8859_1));
        } else if (ptz && r.path.matches("cgi-bin/(com/ptz|gopreset)\\.cgi")) {
            reply = cgiPtz(r.params());
        } else if (r.path.equals("cgi-bin/admin/param.cgi") && r.query.startsWith("action=list&group=")) {
            reply = paramList(r.query.substring(r.query.indexOf("group=") + 6), auth);
        } else {
            reply = new String[] { "404", "", "Not Found\r\n" };
        }
        reply(out, Integer.parseInt(reply[0]), reply[1], reply[2]);
    }

    /** the CGI PTZ (sent with no credentials): continuouspantiltmove=x,y, continuouszoommove=z, gopreset num=n */
    private String[] cgiPtz(Map<String, String> p) {
        if (p.containsKey("continuouspantiltmove")) {
            String[] xy = p.get("continuouspantiltmove").split(",");
            pan = Double.parseDouble(xy[0]);
            tilt = Double.parseDouble(xy[1]);
        }
        if (p.containsKey("continuouszoommove")) {
            zoom = Double.parseDouble(p.get("continuouszoommove"));
        }
        if (p.containsKey("num")) {
            preset = p.get("num");
        }
        return new String[] { "200", "", "OK\r\n" };
    }

    /** {status, extra headers, body} */
    private String[] paramList(String groups, String auth) {
        if (!Base64.getEncoder().encodeToString((user + ":" + password).getBytes(ISO_8859_1)).equals(auth)) {
            return new String[] { "401", "WWW-Authenticate: Basic realm=\"IP camera\"\r\n", "Unauthorized\r\n" };
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : params().entrySet()) {
            for (String group : groups.split(",")) {
                if (param.getKey().equals(group) || param.getKey().startsWith(group + ".")) {
                    body.append("root.").append(param.getKey()).append('=').append(param.getValue()).append("\r\n");
                    break;
                }
            }
        }
        return new String[] { "200", "", body.toString() };
    }

    private String[] onvif(String request) {
        Matcher op = OPERATION.matcher(request);
        if (!op.find()) {
            return fault("s:Sender", "ter:WellFormed", "No operation");
        }
        String operation = op.group(1);
        if (!operation.matches("GetSystemDateAndTime|GetDeviceInformation|GetCapabilities") && !authorized(request)) {
            return fault("s:Sender", "ter:NotAuthorized", "Sender not authorized");
        }
        String base = "http://" + ip + ":" + port() + "/onvif/";
        switch (operation) {
            case "GetSystemDateAndTime": {
                java.util.Calendar now = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                now.setTimeInMillis(System.currentTimeMillis() + clockAhead);
                // The ONVIF schema requires DaylightSavings after DateTimeType, and a real device
                // sends it; this reply leaves it out.
                return soap("<tds:GetSystemDateAndTimeResponse><tds:SystemDateAndTime><tt:DateTimeType>NTP</tt:DateTimeType>"
                        + "<tt:TimeZone><tt:TZ>GMT+00:00:00</tt:TZ></tt:TimeZone><tt:UTCDateTime><tt:Time><tt:Hour>"
                        + now.get(java.util.Calendar.HOUR_OF_DAY) + "</tt:Hour><tt:Minute>" + now.get(java.util.Calendar.MINUTE)
                        + "</tt:Minute><tt:Second>" + now.get(java.util.Calendar.SECOND) + "</tt:Second></tt:Time><tt:Date><tt:Year>"
                        + now.get(java.util.Calendar.YEAR) + "</tt:Year><tt:Month>" + (now.get(java.util.Calendar.MONTH) + 1)
                        + "</tt:Month><tt:Day>" + now.get(java.util.Calendar.DAY_OF_MONTH) + "</tt:Day></tt:Date></tt:UTCDateTime>"
                        + "</tds:SystemDateAndTime></tds:GetSystemDateAndTimeResponse>");
            }
            case "GetDeviceInformation":
                return soap("<tds:GetDeviceInformationResponse><tds:Manufacturer>JalsaRia</tds:Manufacturer><tds:Model>IPC100"
                        + "</tds:Model><tds:FirmwareVersion>1.0.0</tds:FirmwareVersion><tds:SerialNumber>" + mac
                        + "</tds:SerialNumber><tds:HardwareId>IPC100</tds:HardwareId></tds:GetDeviceInformationResponse>");
            case "GetCapabilities":
                // Only Media or PTZ is reported, chosen by a ">PTZ<" in the request. An ONVIF
                // device answers Category All with Device, Media, PTZ and its other services.
                if (request.contains(">PTZ<")) {
                    if (!ptz) {
                        String[] reply = fault("s:Receiver", "ter:ActionNotSupported", "No PTZ");
                        reply[0] = ptzFaultAsReply ? "200" : reply[0];
                        return reply;
                    }
                    return soap("<tds:GetCapabilitiesResponse><tds:Capabilities><tt:PTZ><tt:XAddr>" + base + "ptz_service"
                            + "</tt:XAddr></tt:PTZ></tds:Capabilities></tds:GetCapabilitiesResponse>");
                }
                return soap("<tds:GetCapabilitiesResponse><tds:Capabilities><tt:Media><tt:XAddr>" + base + "media_service"
                        + "</tt:XAddr></tt:Media></tds:Capabilities></tds:GetCapabilitiesResponse>");
            case "GetProfiles": {
                StringBuilder list = new StringBuilder();
                for (Profile p : profiles) {
                    list.append("<trt:Profiles token=\"").append(p.token).append("\" fixed=\"true\"><tt:Name>").append(p.token)
                            .append("</tt:Name><tt:VideoEncoderConfiguration token=\"enc_").append(p.token)
                            .append("\"><tt:Encoding>").append(p.encoding).append("</tt:Encoding><tt:Resolution><tt:Width>")
                            .append(p.width).append("</tt:Width><tt:Height>").append(p.height)
                            .append("</tt:Height></tt:Resolution></tt:VideoEncoderConfiguration>")
                            .append(ptz ? "<tt:PTZConfiguration token=\"ptz\"><tt:NodeToken>node</tt:NodeToken></tt:PTZConfiguration>" : "")
                            .append("</trt:Profiles>");
                }
                String encoder = "<tt:VideoEncoderConfiguration.*?</tt:VideoEncoderConfiguration>";
                return soap("<trt:GetProfilesResponse>" + (noVideoEncoder ? list.toString().replaceAll(encoder, "") : list)
                        + "</trt:GetProfilesResponse>");
            }
            case "GetStreamUri": {
                String token = element(request, "ProfileToken");
                for (Profile p : profiles) {
                    if (p.token.equals(token)) {
                        return soap("<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>rtsp://" + ip + ":" + streamServer.getLocalPort()
                                + "/" + p.token + "</tt:Uri><tt:InvalidAfterConnect>false</tt:InvalidAfterConnect>"
                                + "</trt:MediaUri></trt:GetStreamUriResponse>");
                    }
                }
                // ONVIF puts ter:NoProfile under ter:InvalidArgVal. This fault gives it as the
                // only subcode.
                return fault("s:Sender", "ter:NoProfile", "No such profile");
            }
            default:
                return ptz ? ptz(operation, request) : fault("s:Receiver", "ter:ActionNotSupported", "No PTZ");
        }
    }

    private String[] ptz(String operation, String request) {
        String range = "<tt:XRange><tt:Min>-1</tt:Min><tt:Max>1</tt:Max></tt:XRange>";
        switch (operation) {
            case "GetNodes":
                return soap("<tptz:GetNodesResponse><tptz:PTZNode token=\"node\"><tt:Name>PTZ</tt:Name><tt:SupportedPTZSpaces>"
                        + "<tt:ContinuousPanTiltVelocitySpace>" + range + range.replace("XRange", "YRange")
                        + "</tt:ContinuousPanTiltVelocitySpace><tt:ContinuousZoomVelocitySpace>" + range
                        + "</tt:ContinuousZoomVelocitySpace></tt:SupportedPTZSpaces><tt:MaximumNumberOfPresets>10"
                        + "</tt:MaximumNumberOfPresets></tptz:PTZNode></tptz:GetNodesResponse>");
            case "ContinuousMove": {
                Matcher panTilt = Pattern.compile("PanTilt\\s+x=\"([^\"]+)\"\\s+y=\"([^\"]+)\"").matcher(request);
                if (panTilt.find()) {
                    pan = Double.parseDouble(panTilt.group(1));
                    tilt = Double.parseDouble(panTilt.group(2));
                }
                Matcher z = Pattern.compile("Zoom\\s+x=\"([^\"]+)\"").matcher(request);
                if (z.find()) {
                    zoom = Double.parseDouble(z.group(1));
                }
                return soap("<tptz:ContinuousMoveResponse/>");
            }
            case "Stop":
                if (failStop) {
                    failedStops++;
                    return fault("s:Receiver", "ter:Action", "Stop failed");
                }
                if (!"false".equals(element(request, "PanTilt"))) {
                    pan = tilt = 0;
                }
                if (!"false".equals(element(request, "Zoom"))) {
                    zoom = 0;
                }
                return soap("<tptz:StopResponse/>");
            case "GotoPreset":
                preset = element(request, "PresetToken");
                return soap("<tptz:GotoPresetResponse/>");
            case "SetPreset":
                return soap("<tptz:SetPresetResponse><tptz:PresetToken>" + element(request, "PresetToken")
                        + "</tptz:PresetToken></tptz:SetPresetResponse>");
            default:
                return fault("s:Receiver", "ter:ActionNotSupported", "No such operation");
        }
    }

    /** the text of the first element of this local name, whatever its prefix; "" when there is none */
    private static String element(String xml, String localName) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + localName + "(?:\\s[^>]*)?>([^<]*)<").matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    /** the request's UsernameToken names this camera's user and digests its password */
    private boolean authorized(String request) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(Base64.getDecoder().decode(element(request, "Nonce")));
            sha1.update(element(request, "Created").getBytes("UTF-8"));
            sha1.update(password.getBytes("UTF-8"));
            long created = java.time.Instant.parse(element(request, "Created")).toEpochMilli();
            return user.equals(element(request, "Username")) && Math.abs(created - System.currentTimeMillis() - clockAhead) < 86400000L
                    && Base64.getEncoder().encodeToString(sha1.digest()).equals(element(request, "Password"));
        } catch (Exception e) {
            return false;
        }
    }

    private static String[] soap(String body) {
        return new String[] { "200", "",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope " + NS + "><s:Body>" + body + "</s:Body></s:Envelope>" };
    }

    private static String[] fault(String code, String subcode, String reason) {
        String[] reply = soap("<s:Fault><s:Code><s:Value>" + code + "</s:Value><s:Subcode><s:Value>" + subcode
                + "</s:Value></s:Subcode></s:Code><s:Reason><s:Text xml:lang=\"en\">" + reason + "</s:Text></s:Reason></s:Fault>");
        // SOAP 1.2 over HTTP answers an s:Receiver fault with status 500. This stub sends 400 for
        // every fault, s:Sender or s:Receiver alike.
        reply[0] = "400";
        return reply;
    }

    private void serveStreams() {
        while (!streamServer.isClosed()) {
            try {
                Socket socket = streamServer.accept();
                start(() -> stream(socket), "StandInIpCam stream " + name);
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** "PLAY path": the profile's pictures and sound until the client goes */
    private void stream(Socket socket) {
        synchronized (this) {
            streaming++;
        }
        try (Socket s = socket) {
            // A single line "PLAY path" starts the media, with no RTSP reply. Real RTSP runs
            // OPTIONS, DESCRIBE, SETUP and PLAY with CSeq headers, and sends RTP rather than these
            // records.
            String[] request = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO_8859_1)).readLine().split(" ");
            String path = request.length > 1 && request[0].equals("PLAY") ? request[1] : "";
            played.add(path);
            Profile profile = null;
            for (Profile p : profiles) {
                if (path.equals("/" + p.token) || (profile == null && path.equals("/"))) {
                    profile = p;
                }
            }
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            for (int frame = 0; profile != null && !streamServer.isClosed(); frame++) {
                byte[] picture = picture(profile, frame);
                int codec = "JPEG".equals(profile.encoding) ? 0 : "MPEG4".equals(profile.encoding) ? 1
                        : "H265".equals(profile.encoding) ? 3 : 2;
                record(out, codec, profile.width, profile.height, picture);
                byte[] sound = new byte[1600];
                for (int i = 0; i < 800; i++) {
                    short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame * 800 + i) / 8000.0));
                    sound[2 * i] = (byte) sample;
                    sound[2 * i + 1] = (byte) (sample >> 8);
                }
                record(out, 254, 0, 0, sound);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            // the client went
        } finally {
            synchronized (this) {
                streaming--;
            }
        }
    }

    /** the picture of this frame: its shade moves with the frame count and the pan */
    private byte[] picture(Profile profile, int frame) throws IOException {
        int shade = (int) ((frame * 8 + pan * 100) % 256 + 256) % 256;
        if ("JPEG".equals(profile.encoding)) {
            BufferedImage image = new BufferedImage(profile.width, profile.height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(shade, 128, 255 - shade));
            g.fillRect(0, 0, profile.width, profile.height);
            g.dispose();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            return jpeg.toByteArray();
        }
        int rgb565 = (shade >> 3) << 11 | 32 << 5 | (255 - shade) >> 3;
        byte[] pixels = new byte[profile.width * profile.height * 2];
        for (int i = 0; i < pixels.length; i += 2) {
            pixels[i] = (byte) rgb565;
            pixels[i + 1] = (byte) (rgb565 >> 8);
        }
        return pixels;
    }

    private static void record(DataOutputStream out, int codec, int width, int height, byte[] payload) throws IOException {
        out.writeBytes("IPCF");
        out.writeByte(0);
        out.writeByte(codec);
        out.writeShort(width);
        out.writeShort(height);
        out.writeInt(payload.length);
        out.writeLong(System.currentTimeMillis());
        out.write(payload);
    }

    @Override
    public void close() throws IOException {
        super.close();
        streamServer.close();
    }
}
