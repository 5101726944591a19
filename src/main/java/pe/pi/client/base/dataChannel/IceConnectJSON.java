/*
 * Runs one data-channel session over JSON signalling. The offering side calls setMid and then
 * mkOffer, and later passes the reply to setAnswer; the answering side calls setOffer and then
 * mkAnswer. This order sets far, session, mid and farPrint before any message is built. startIce
 * then opens an Association, reports checking and sends one host candidate, and addRemoteCandidate
 * connects to the far side's candidate. On association the far certificate must match the sdp
 * fingerprint before it is kept as master, connected is reported and the listener is told; stop
 * closes the session and runs the cleanup callback.
 */
package pe.pi.client.base.dataChannel;

import com.phono.srtplight.Log;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.small.RDVSocket;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.AssociationListener;
import pe.pi.sctp4j.sctp.SCTPStream;

/**
 * One data-channel session: the offer, answer and candidate messages, and the association they set
 * up. State changes ("checking", "connected", "closed") go to onPropertyChange.
 */
public class IceConnectJSON {

    /**
     * Gets every state change under the property name state, with a null old value.
     */
    public PropertyChangeListener onPropertyChange;
    private final JksCertMaker cert;
    private final String myAddress;
    private String mid;
    private String session;
    private String far;
    /**
     * The colon-form print from the far side's sdp; onAssociated refuses any far certificate whose
     * print differs, and refuses all of them if this was never set.
     */
    private String farPrint;
    private Runnable cleanup;
    private AssociationListener al;
    private Association assoc;
    /**
     * Volatile because the association callback and stop write it while isAssociated may read it
     * from another thread.
     */
    private volatile boolean associated;

    public IceConnectJSON(JksCertMaker cert) {
        this.cert = cert;
        myAddress = cert.getPrint(false);
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    /**
     * @param pairId the far device's QR text, ADDRESS:NONCEHEX
     */
    public JsonObject mkOffer(String pairId, long days) {
        // pairId must hold a colon: bits[0] is the far address and bits[1] the nonce hex, which is
        // used only for the nonsense.
        String[] bits = pairId.split(":");
        far = bits[0];
        // A fresh random session id for each offer; the answering side adopts it in setOffer.
        session = UUID.randomUUID().toString();
        return message("offer").add("sdp", sdp())
                .add("nonsense", RDVSocket.mkNonsense(far, myAddress, bits[1]))
                .add("days", days).build();
    }

    public void setOffer(JsonObject offer) {
        far = offer.getString("from");
        session = offer.getString("session");
        readSdp(offer);
    }

    public void setAnswer(JsonObject answer) {
        readSdp(answer);
    }

    private void readSdp(JsonObject message) {
        String sdp = message.getString("sdp");
        // Each sdp read overwrites both mid and farPrint, and either one is null when its line is
        // missing.
        mid = sdpAttribute(sdp, "mid:");
        farPrint = sdpAttribute(sdp, "fingerprint:sha-256 ");
    }

    public JsonObject mkAnswer(JksCertMaker.CertProps cinfo) {
        JsonObjectBuilder answer = message("answer").add("sdp", sdp());
        // days is added only for a known far certificate, so an answer to a stranger has none.
        if (cinfo != null) {
            answer.add("days", cinfo.daysRemaining);
        }
        return answer.build();
    }

    public void setCleanupCB(Runnable r) {
        cleanup = r;
    }

    public void setAssociationListener(AssociationListener al) {
        this.al = al;
    }

    /**
     * Opens the association on a loopback port and sends its host candidate.
     */
    public void startIce(CandidateSender cs) throws Exception {
        // The association presents this device's own certificate. The anonymous listener checks
        // each association before passing its events on to al, which must already be set.
        assoc = new Association(cert.getCertificate(), new AssociationListener() {
            @Override
            public void onAssociated(Association a) {
                try {
                    // The part DTLS plays: the far certificate must be the one the sdp named.
                    if (!JksCertMaker.print(a.getFarCert(), true).equals(farPrint)) {
                        throw new SecurityException("far certificate does not match the fingerprint");
                    }
                    // Runs only after the print matched, so only a verified certificate can become
                    // master; the first device to associate with an unowned one becomes its
                    // master.
                    if (!cert.hasMaster()) {
                        cert.setMaster(a.getFarCert());
                    }
                    // Set before the listener runs, so isAssociated already reads true inside it.
                    associated = true;
                    change("connected");
                    al.onAssociated(a);
                } catch (Exception x) {
                    // Any failure, the fingerprint mismatch included, ends the whole session
                    // through stop.
                    Log.error("association refused " + x);
                    stop();
                }
            }

            @Override
            public void onDisAssociated(Association a) {
                al.onDisAssociated(a);
            }

            @Override
            public void onStream(SCTPStream s) {
                al.onStream(s);
            }
        });
        change("checking");
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        cs.sendCandidate(message("candidate")
                .add("candidate", "candidate:1 1 udp 1 " + host + " " + assoc.getPort() + " typ host").build());
    }

    public void addRemoteCandidate(JsonObject candidate) throws Exception {
        String[] c = candidate.getString("candidate").split(" ");
        assoc.connect(new InetSocketAddress(c[4], Integer.parseInt(c[5])));
    }

    public boolean isAssociated() {
        return associated;
    }

    public void stop() {
        // Each call, a repeated one too, closes any association, reports closed and runs cleanup.
        associated = false;
        if (assoc != null) {
            assoc.close();
        }
        change("closed");
        if (cleanup != null) {
            cleanup.run();
        }
    }

    private void change(String state) {
        if (onPropertyChange != null) {
            onPropertyChange.propertyChange(new PropertyChangeEvent(this, "state", null, state));
        }
    }

    private JsonObjectBuilder message(String type) {
        // Every message names both ends and the session, so far and session must first be set by
        // mkOffer or setOffer.
        return Json.createObjectBuilder().add("to", far).add("from", myAddress)
                .add("type", type).add("session", session);
    }

    private String sdp() {
        // A minimal sdp with only the application line, the mid and this device's colon
        // fingerprint, which the far side checks the certificate against.
        return "v=0\r\no=- 0 0 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\nm=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n"
                + "a=mid:" + mid + "\r\na=fingerprint:sha-256 " + cert.getPrint(true) + "\r\n";
    }

    private static String sdpAttribute(String sdp, String name) {
        // Takes the first run of non-space characters after a=name; for a=mid:data\r\n it returns
        // data, because \r ends the run.
        Matcher m = Pattern.compile("a=" + name + "(\\S+)").matcher(sdp);
        return m.find() ? m.group(1) : null;
    }
}
