package standin;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stands in for a DDNS server (shared/notes/protocols.md §4): it answers any request with a 302 to the same target on
 * the DVR it knows, http://127.0.0.1:dvrPort, which DDNSURLRequest follows to learn the DVR's address and port.
 * A test may set {@link #status} to another status, which the server then answers with no redirect.
 */
public class StandInDdns extends StandInServer {
    public int dvrPort;
    public volatile int status = 302;

    public StandInDdns(int dvrPort) throws IOException {
        this.dvrPort = dvrPort;
    }

    @Override
    protected void handle(Request r, OutputStream out) throws IOException {
        if (status != 302) {
            reply(out, status, "", "");
            return;
        }
        reply(out, 302, "Location: http://127.0.0.1:" + dvrPort + "/" + r.path + (r.query.isEmpty() ? "" : "?" + r.query) + "\r\n", "");
    }
}
