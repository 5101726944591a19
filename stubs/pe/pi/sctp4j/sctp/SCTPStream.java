package pe.pi.sctp4j.sctp;

import java.io.IOException;

/**
 * Stand-in for the maker's SCTP library, which is not to be used: one labelled stream of an
 * Association, carrying text.
 */
public class SCTPStream {

    private final Association assoc;
    private final int id;
    private final String label;
    private SCTPStreamListener listener;

    SCTPStream(Association assoc, int id, String label) {
        this.assoc = assoc;
        this.id = id;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setSCTPStreamListener(SCTPStreamListener l) {
        listener = l;
    }

    public void send(String message) throws IOException {
        assoc.send(Association.DATA, id, message.getBytes("UTF-8"));
    }

    void deliver(String message) {
        if (listener != null) {
            listener.onMessage(this, message);
        }
    }
}
