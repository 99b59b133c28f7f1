package standin;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stands in for a DDNS server (shared/notes/protocols.md §4): it answers any request with a 302 to the same target on
 * the DVR it knows, http://127.0.0.1:dvrPort, which DDNSURLRequest follows to learn the DVR's address and port.
 */
public class StandInDdns extends StandInServer {
    public int dvrPort;

    public StandInDdns(int dvrPort) throws IOException {
        this.dvrPort = dvrPort;
    }

    @Override
    protected void handle(Request r, OutputStream out) throws IOException {
        reply(out, 302, "Location: http://127.0.0.1:" + dvrPort + "/" + r.path + (r.query.isEmpty() ? "" : "?" + r.query) + "\r\n", "");
    }
}
