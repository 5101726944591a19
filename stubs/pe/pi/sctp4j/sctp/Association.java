package pe.pi.sctp4j.sctp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the SCTP-over-DTLS-over-ICE stack of the maker's library, which is not to be used:
 * one plain UDP socket on loopback. The first datagram each way carries the sender's certificate,
 * the part the DTLS handshake plays; a side that has no far address yet takes it from that
 * datagram. Then a datagram opens a stream by label (the far listener is told), datagrams carry
 * text on a stream, and one says the far side closed. No reliability, no congestion control.
 */
public class Association {

    static final byte CERT = 'C', OPEN = 'O', DATA = 'D', CLOSE = 'X';
    private final DatagramSocket sock = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    private final byte[] myCert;
    private final AssociationListener al;
    private final Map<Integer, SCTPStream> streams = new ConcurrentHashMap<>();
    private volatile SocketAddress far;
    private volatile byte[] farCert;
    private boolean certSent;

    public Association(byte[] myCert, AssociationListener al) throws SocketException {
        this.myCert = myCert;
        this.al = al;
        Thread t = new Thread(this::receive, "Association");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return sock.getLocalPort();
    }

    public byte[] getFarCert() {
        return farCert;
    }

    /** Starts the handshake with the far side's candidate address. */
    public synchronized void connect(SocketAddress to) throws IOException {
        if (far == null) {
            far = to;
        }
        sendCert();
    }

    /** Opens a stream with this label, and tells the far side. */
    public SCTPStream mkStream(String label) throws IOException {
        int id = streams.size();
        SCTPStream s = new SCTPStream(this, id, label);
        streams.put(id, s);
        send(OPEN, id, label.getBytes(StandardCharsets.UTF_8));
        return s;
    }

    public void close() {
        if (!sock.isClosed()) {
            try {
                send(CLOSE, 0, new byte[0]);
            } catch (IOException x) {
                // the far side is gone already
            }
            sock.close();
        }
    }

    private synchronized void sendCert() throws IOException {
        if (!certSent) {
            certSent = true;
            send(CERT, 0, myCert);
        }
    }

    synchronized void send(byte kind, int id, byte[] payload) throws IOException {
        if (far != null) {
            byte[] d = new byte[payload.length + 2];
            d[0] = kind;
            d[1] = (byte) id;
            System.arraycopy(payload, 0, d, 2, payload.length);
            sock.send(new DatagramPacket(d, d.length, far));
        }
    }

    private void receive() {
        byte[] buf = new byte[65536];
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                sock.receive(p);
                synchronized (this) {
                    if (far == null && buf[0] == CERT) {
                        far = p.getSocketAddress();
                    }
                }
                if (p.getLength() < 2 || !p.getSocketAddress().equals(far)) {
                    continue;
                }
                int id = buf[1];
                byte[] payload = Arrays.copyOfRange(buf, 2, p.getLength());
                String text = new String(payload, StandardCharsets.UTF_8);
                if (buf[0] == CERT && farCert == null) {
                    farCert = payload;
                    sendCert();
                    al.onAssociated(this);
                } else if (farCert != null && buf[0] == OPEN) {
                    SCTPStream s = new SCTPStream(this, id, text);
                    streams.put(id, s);
                    al.onStream(s);
                } else if (farCert != null && buf[0] == DATA && streams.containsKey(id)) {
                    streams.get(id).deliver(text);
                } else if (farCert != null && buf[0] == CLOSE) {
                    sock.close();
                    al.onDisAssociated(this);
                }
            }
        } catch (IOException x) {
            // the socket is closed
        }
    }
}
