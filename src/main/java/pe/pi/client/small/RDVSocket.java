/*
 * Keeps a WebSocket to a rendezvous server open and turns the JSON messages it carries into ICE
 * session setup with peers. Inbound text fragments are joined in onText and handed to one worker
 * thread, where textMessageTask checks the sender (its own ping echo, the pairing target, a known
 * friend print, or a SHA-256 "nonsense" proof over the nonce) before getICE finds or creates an
 * IceConnectJSON in the sessions map. All outbound JSON goes through sendJson on that same worker,
 * so sends and inbound handling run in order. A shared daemon Timer drives keepalive pings,
 * repeated pairing offers, watchdogs for sessions that never associate, and a periodic gc request.
 * Closes and connect errors reopen the socket through makeWs after fails × 1000 ms; makeWs(String)
 * must run first so that uri is set, and subclasses supply mkIce.
 */
package pe.pi.client.small;

import com.phono.srtplight.Log;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonWriter;

import org.bouncycastle.crypto.digests.SHA256Digest;

import pe.pi.client.base.certHolders.CertHolder;
import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.base.dataChannel.CandidateSender;
import pe.pi.client.base.dataChannel.IceConnectJSON;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.clients.endpoints.sensor.LedEndPoint;
import pe.pi.sctp4j.sctp.AssociationListener;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;
import pe.pi.util.Hexer;

public abstract class RDVSocket  implements WebSocket.Listener, CandidateSender {

    /**
     * Certificate print from getPrint(false); used as both "to" and "from" of keepalive pings,
     * compared with each inbound "from", and split at character 32 for getBTchars.
     */
    private final String myAddress;
    private final JksCertMaker cert;
    private SmallScreen screen;
    /**
     * Taken from the certificate; its Hexer.getHex text goes into the QR text, the BT strings and
     * the nonsense check.
     */
    private byte[] nonce;
    private WebSocket ws;
    private BiFunction<String, SCTPStream, SCTPStreamListener> _fun;
    private String prefixUrl="";
    /**
     * Consecutive failures, reset only in onOpen; a retry waits fails × reTryTime, so the third
     * failure in a row waits 3000 ms.
     */
    private int fails = 0;
    private long reTryTime = 1000;
    /**
     * Static, so every instance shares one timer thread; it is a daemon thread and does not keep
     * the JVM alive.
     */
    private static final Timer tick = new Timer("RDVSocketTimer", true);
    /**
     * Time field of the last echoed ping, written on the worker thread and read by the keepalive
     * task on the timer thread.
     */
    private long pingSeen;
    private long pingInterval = 30000;
    /**
     * Set upper-cased by connectTo; while it is set and there is no master, each onOpen schedules
     * repeated outbound offers.
     */
    private String pairId;
    private TimerTask task;
    private TimerTask pairTask;
    /**
     * Session id of the latest outbound pairing offer, so the next resend can find and stop it.
     */
    private String pairSession;
    /**
     * Single thread: inbound messages are parsed and outbound frames sent strictly in the order
     * they were queued.
     */
    private final ExecutorService ex_service;

    /**
     * Returned to the WebSocket for partial frames and completed when the final fragment arrives,
     * which tells the client the buffered fragments may be released.
     */
    CompletableFuture<?> accumulatedString = new CompletableFuture<>();
    ArrayList<CharSequence> stringList = new ArrayList<>();
    private WebSocket.Builder wsbuilder;
    private URI uri;

    /**
     * Does not open the socket; makeWs(String) does that. The holder must be a JksCertMaker or the
     * cast throws. The gc timer starts here, once per instance.
     */
    public RDVSocket(SmallScreen ss, CertHolder c) throws IOException {
        this.cert = (JksCertMaker) c;
        myAddress = c.getPrint(false);
        nonce = cert.getNonce();
        this.screen = ss;
        screen.showMessage("connecting...");
        screen.setStatus("I", "0");
        setOwned(false);
        doGcs();
        ex_service = Executors.newSingleThreadExecutor((r) -> {
            return new Thread(r, "WebsocketExec");
        });
    }

    /**
     * @return String return the prefixUrl
     */
    public String getPrefixUrl() {
        return prefixUrl;
    }

    /**
     * @param prefixUrl the prefixUrl to set
     */
    public void setPrefixUrl(String prefixUrl) {
        this.prefixUrl = prefixUrl;
    }
     
    public void onClose(int statusCode, String reason) {
        screen.setStatus("I", "0");
        Log.warn("websocket closed unexpectedly ");
    }

    /**
     * With prefix P the result is "P#" followed by address, ":" and the hex nonce; with the
     * default empty prefix there is no "#".
     */
    String buildQRText() {
        String all = myAddress + ":" + Hexer.getHex(nonce);
        if (prefixUrl.length() > 0) {
            all = prefixUrl + "#" + all;
        }
        return all;
    }

    /**
     * Returns null once a master exists or when the certificate lookup throws. The array has four
     * entries whenever prefixUrl is non-null, including the default "", and three only if it was
     * set to null.
     */
    String[] getBTchars() {
        String[] ret = null;
        try {
            if (!cert.hasMaster()) {
                ret = new String[(prefixUrl == null) ? 3 : 4];
                ret[0] = this.myAddress.substring(0, 32);
                ret[1] = this.myAddress.substring(32);
                ret[2] = Hexer.getHex(nonce);
                if (prefixUrl != null) {
                    ret[3] = prefixUrl;
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return ret;
    }

    
      void dropWs(){
         // Only sends a close frame (normal closure) while both directions are still open.
         // The reference is cleared either way.
         if (ws!=null && ! (ws.isInputClosed() || ws.isOutputClosed())){
                ws.sendClose(WebSocket.NORMAL_CLOSURE,"");
            }
            // Cleared after the close frame so that onClose for this socket finds ws changed and
            // does not schedule a second reconnect.
            ws=null;
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
        Log.warn("Lost websocket try = " + fails);
        // Each unexpected close of the current socket schedules one delayed reconnect. The delay
        // grows with the failure count. A socket already dropped was reopened by whoever dropped it.
        if (webSocket == ws) {
            this.reconnect();
        }
        return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
    }

    @Override
    public void onOpen(WebSocket webSocket) {
        // A successful open resets the backoff, so the next failure waits one second again.
        fails = 0;
        Log.debug("RDVWebSocket OnOpen.");
        ws=webSocket;
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Keepalive pings are addressed to this device itself. textMessageTask records the echoed
        // "time" in pingSeen. If no echo is seen for more than pingInterval + 2000 ms (32000 ms by
        // default), the socket is dropped and reopened.
        task = new TimerTask() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                JsonObject pjo = Json.createObjectBuilder()
                        .add("to", myAddress)
                        .add("from", myAddress)
                        .add("type", "ping")
                        .add("time", now)
                        .build();
                sendJson(pjo);
                if (now - pingSeen > (2000 + pingInterval)) {
                    Log.error("Lost websocket " + now + " vs " + pingSeen);
                    this.cancel();
                    dropWs();
                    reconnect();
                }
            }
        };
        // Starting from now means the first check, pingInterval later, cannot see a stale time
        // from an earlier socket.
        pingSeen = System.currentTimeMillis();
        tick.schedule(task, pingInterval, pingInterval);
        screen.showMessage("|pipe|");
        screen.setStatus("I", "1");

        try {
            boolean hasMaster = cert.hasMaster();
            // The QR is drawn 10 ms later on the timer thread while unowned or in public mode.
            if ((!hasMaster) || JksCertMaker.allowsPublic()) {
                TimerTask t = new TimerTask() {
                    @Override
                    public void run() {
                        screen.clearScreen();
                        String text = buildQRText();
                        screen.drawQr(text);
                        Log.debug("------> QR drawn");
                    }
                };
                tick.schedule(t, 10);
            }
            if (hasMaster) {
                // setOwned writes the inverse, so an owned device writes false to the "owned"
                // file.
                setOwned(true);
                Log.verb("have master " + cert.getMasterPrint());
                cert.listFriends();
            }
             if (this.pairId!=null && !hasMaster) {
                TimerTask doPair = new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // hasMaster is captured at open; once a master appears later the task
                            // cancels itself instead of sending another offer.
                            if ((!hasMaster) && cert.hasMaster()) {
                                this.cancel();
                            } else {
                                outboundToPair();
                            }
                        } catch (Exception ex) {
                            Log.warn("cant pair with " + pairId
                                    + " because " + ex.toString());
                            if (Log.getLevel() >= Log.VERB) {
                                ex.printStackTrace();
                            }

                        }
                    }
                };
                // A reopened socket replaces the previous socket's pairing task.
                if (pairTask != null) {
                    pairTask.cancel();
                }
                pairTask = doPair;
                // First offer after one second, then a fresh offer every 40000 ms until cancelled.
                tick.schedule(doPair, 1000, 40000);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        WebSocket.Listener.super.onOpen(webSocket);
    }

    @Override
    public void onError(WebSocket websocket, Throwable cause) {
        Log.error("got error " + cause.toString());
        if (Log.getLevel() >= Log.VERB) {
            cause.printStackTrace();
        }
        screen.setStatus("I", "E");
        WebSocket.Listener.super.onError(websocket, cause);
    }
    
    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        // Asks for the next frame at once, so delivery continues while this one is being buffered.
        webSocket.request(1);
        Log.debug("got text " + (last ? "last" : "partial") + " on websocket :" + data.toString());
        stringList.add(data);
        if (last) {
            StringBuilder msg = new StringBuilder();
            for (CharSequence cs : this.stringList) {
                msg.append(cs);
            }
            // The message is built before stringList is replaced, so the worker gets every
            // fragment of this message only.
            ex_service.execute(()->{textMessageTask(msg.toString());});
            stringList = new ArrayList<>();
            // The completed future is handed back and a new one is made, so the next message's
            // fragments wait on a future of their own.
            this.accumulatedString.complete(null);
            CompletionStage<?> cf = this.accumulatedString;
            accumulatedString = new CompletableFuture<>();
            return cf;
        } else {
            Log.debug("partial websocket text message!" + data);
            return this.accumulatedString;
        }
    }

    protected void outboundToPair() throws Exception {
        Log.info("pairing with " + pairId + " hasMaster=" + cert.hasMaster());
        // A resend replaces the previous offer's session if it never associated.
        IceConnectJSON last = (pairSession == null) ? null : sessions.get(pairSession);
        if (last != null && !last.isAssociated()) {
            sessions.remove(pairSession);
            last.stop();
        }
        // Mode 0, the same mode getICE uses for inbound offers.
        IceConnectJSON ic = mkIce(0);
        ic.setMid("data");
        // Defaults to 1 when there is no cert info or reading it throws.
        Long daysRemaining = 1L;
        try {
            JksCertMaker.CertProps cinfo = cert.getMyInfo();
            if (cinfo != null) {
                daysRemaining = cinfo.daysRemaining;
            }

        } catch (Exception x) {
            Log.error("Can't get my cert info " + x.toString());
        }
        JsonObject offer = ic.mkOffer(pairId, daysRemaining);
        String sess = offer.getString("session");
        // Stored before the offer is sent, so the answer carrying this session finds it in getICE
        // rather than being rejected.
        sessions.put(sess, ic);
        pairSession = sess;
        sendJson(offer);
    }

    protected void setOwned(boolean v) {
        // Relative path, so the file is resolved against the process's working directory.
        File owned = new File("owned");

        LedEndPoint.writeValue(owned.getAbsolutePath(), !v);
    }

     public void sendCandidate(JsonObject jc) {
        sendJson(jc);
    }

    public void sendJson(JsonObject jo) {
        StringWriter stWriter = new StringWriter();
        try (JsonWriter jsonWriter = Json.createWriter(stWriter)) {
            jsonWriter.writeObject(jo);
        }
        String jsonData = stWriter.toString();
        Log.debug("sending : " + jsonData);
        // Status letter is the first character of the type in lower case, e.g. "offer" gives "o"
        // and a missing type gives "z"; any type starting with "p", pings included, leaves the
        // status unchanged.
        String tx = jo.getString("type", "z").toLowerCase().charAt(0) + "";
        if (!tx.equalsIgnoreCase("p")) {
            screen.setStatus("S", tx);
        }
        // ws is read when the task runs on the worker, not when sendJson is called.
        ex_service.execute(()->{ws.sendText(jsonData, true);});
    }

    public abstract IceConnectJSON mkIce(int mode) throws Exception;

    public void setFunMapper(BiFunction<String, SCTPStream, SCTPStreamListener> mapFun) {
        _fun = mapFun;
    }

    /**
     * The current _fun is copied into the listener, so setFunMapper must be called before a
     * session starts for the mapper to take effect.
     */
    public AssociationListener mkAssociationListener(IceConnectJSON ic) {
        ApplicationEndpointMaker al = new Thing2AssociationListener(screen, ic) {
            @Override
            protected void setOwnedFlag(boolean o) {
                RDVSocket.this.setOwned(o);
            }
        };
        al.setFunMapper(_fun);

        return al;
    }

    void textMessageTask(String msg) {
        Log.debug("inbound websocket message: " + msg);
        StringReader s = new StringReader(msg);

        JsonReader reader = Json.createReader(s);

        // A body that is not a JSON object throws here, outside the try below.
        JsonObject message = (JsonObject) reader.read();
        String from = message.getString("from", "unknown");
        // Inserts a colon before every even position except the first and the last character:
        // "ABCDEF" becomes "AB:CD:EF" and "ABCDE" becomes "AB:CDE". This is the form passed to
        // isAFriendPrint.
        StringBuffer fc = new StringBuffer();
        for (int j = 0; j < from.length(); j++) {
            if (j % 2 == 0 && j > 0 && j < from.length() - 1) {
                fc.append(":");
            }
            fc.append(from.charAt(j));
        }
        String far = fc.toString();
        String type = message.getString("type", "unknown");
        try {
            // Messages from our own address are only used as ping echoes; anything else from it is
            // ignored.
            if (from.equalsIgnoreCase(myAddress)) {
                if (type.equalsIgnoreCase("ping")) {
                    pingSeen = message.getJsonNumber("time").longValue();
                    Log.debug("saw ping " + pingSeen);
                }
            } else {
                boolean isFromPair = false;
                if (pairId != null) { // we are pairing up
                    String pair = pairId;
                    // pairId may hold "id:rest"; only the part before the first colon is compared
                    // with "from".
                    if (pairId.contains(":")) {
                        String[] bits = pairId.split(":");
                        pair = bits[0];
                    }

                    // An offer from the pairing target still has to pass the friend or nonsense
                    // check.
                    isFromPair = (pair.equals(from) && !type.equals("offer"));
                    Log.debug("isFromPair = " + isFromPair + " type=" + type + " from=" + from + " pair=" + pair);
                }

                boolean from_friend = (isFromPair || cert.isAFriendPrint(far));
                if (!from_friend) {
                    // With no master, or in public mode, a stranger must prove it knows the nonce.
                    // The exceptions thrown here are caught at the bottom, so the message is only
                    // logged and dropped.
                    if ((!cert.hasMaster()) || JksCertMaker.allowsPublic()) {
                        Log.verb("Just hatched or in 'public' mode");
                        if (message.containsKey("nonsense")) {
                            if (checkNonsense(message)) {
                                from_friend = true;
                            } else {
                                Log.debug("Nonsense is wrong");
                                throw new IllegalArgumentException(
                                        "Nonsense is wrong and needs to be correct");
                            }
                        } else {
                            Log.debug("Expected a nonsense field from a new master or public");
                            Log.verb("message " + msg);
                            throw new IllegalArgumentException(
                                    "Expected a nonsense field from a new master/public");
                        }
                    } else {
                        Log.debug("Ignore this - not from a friend and we have a master.");
                        throw new IllegalArgumentException("not from a friend and we have a master.");
                    }

                }
                if (from_friend) {

                    // Messages without a session field are ignored.
                    if (message.containsKey("session")) {
                        IceConnectJSON ic = getICE(message, type);

                        if ((ic != null)) {
                            // Only messages with sdp set up callbacks, store the offer or answer
                            // and start ICE; candidates skip this block.
                            if (message.containsKey("sdp")) {
                                ic.onPropertyChange = (evt) -> {
                                    char status = evt.getNewValue().toString().charAt(0);
                                    screen.setStatus("C", "" + status);
                                };

                                Runnable clean = () -> {
                                    Log.debug("Releasing port :");
                                    screen.setStatus("I", "1");
                                    screen.setStatus("S", "");
                                };

                                ic.setCleanupCB(clean);

                                if (type.equalsIgnoreCase("offer")) {
                                    screen.setStatus("S", "O");
                                    ic.setOffer(message);
                                    JksCertMaker.CertProps cinfo = null;
                                    try {
                                        cinfo = cert.getFriendInfo(from);
                                    } catch (Throwable t) {
                                        Log.error("from cert info failed " + t);
                                    }
                                    // The answer is sent before startIce, and cinfo may be null if
                                    // the friend lookup failed.
                                    JsonObject answer = ic.mkAnswer(cinfo);
                                    sendJson(answer);
                                }
                                if (type.equalsIgnoreCase("answer")) {
                                    ic.setAnswer(message);
                                    screen.setStatus("S", "A");
                                }
                                // The association listener is attached before startIce so it is in
                                // place when the association forms.
                                AssociationListener al = mkAssociationListener(ic);
                                ic.setAssociationListener(al);
                                ic.startIce(this);
                            }
                        }
                        if (ic != null) {
                            // Candidates are added to the session getICE found, whether or not sdp
                            // arrived in this message.
                            if (type.equalsIgnoreCase("candidate")) {
                                try {
                                    ic.addRemoteCandidate(message);
                                    screen.setStatus("S", "C");

                                } catch (Exception ex) {
                                    Log.error("problem with candidate " + ex.toString());
                                    ex.printStackTrace();
                                }
                            }

                        } else {
                            Log.verb("dropping message on floor .");
                        }
                    }
                } else {
                    Log.verb("ignoring Ddos message");
                }
            }
        } catch (Exception ex) {
            Log.error("problem handling message from rendezvous server " + ex.toString() + "\n message was \n" + msg);
            ex.printStackTrace();

        }
    }

    /**
     * SHA-256 over "to:nonce:from" encoded with the platform default charset, returned as
     * Hexer.getHex text; a peer gets the same value only if it used the same nonce and the same
     * field order.
     */
    public static String mkNonsense(String to, String from, String nonceS) {
        String sense = to + ":" + nonceS + ":" + from;
        Log.debug("My sense " + to + ":" + from);
        byte[] enc = sense.getBytes();
        SHA256Digest d = new SHA256Digest();
        d.update(enc, 0, enc.length);
        byte[] result = new byte[d.getDigestSize()];
        d.doFinal(result, 0);
        return Hexer.getHex(result);
    }

    /**
     * Uses the message's own to and from; a missing field throws, which textMessageTask catches
     * and logs. The screen shows "M" on a match and "X" otherwise.
     */
    private boolean checkNonsense(JsonObject message) {
        String to = message.getString("to");
        String from = message.getString("from");
        String nonsense = message.getString("nonsense");
        String nonceS = Hexer.getHex(nonce);

        String myNonsense = mkNonsense(to, from, nonceS);
        Log.debug("Your Nonsense " + nonsense);
        boolean ret = myNonsense.equals(nonsense);
        if (ret) {
            screen.setStatus("S", "M");
        } else {
            screen.setStatus("S", "X");
        }
        return ret;
    }

    void connectTo(String fid) throws Exception {
        // Only stores the id; pairing starts at the next onOpen.
        pairId = fid.toUpperCase();
    }

    private void reconnect() {
        fails++;
        screen.setStatus("I", "-" + fails);
        // Linear backoff: the second failure in a row sleeps 2000 ms before makeWs.
        long retry = fails * reTryTime;
        // Sleeping on a new thread keeps the listener and timer threads free.
        new Thread(() -> {
            try {
                Log.debug("Will reconnect in " + (retry / 1000) + " sec");
                Thread.sleep(retry);
                makeWs();
            } catch (Exception ex) {
                Log.warn("retry failed");
            }
        }).start();
    }

     /**
      * Called from makeWs's completion when the open fails; the WebSocket passed in is then null.
      * It uses the same linear delay as reconnect.
      */
     public void onConnectError(WebSocket websocket, Throwable cause) {
        fails++;
        Log.warn("Connect error try = " + fails);
        if (Log.getLevel() >= Log.VERB) {
            cause.printStackTrace();
        }
        long retry = fails * reTryTime;
        new Thread(() -> {
            Log.warn("re-Connect re-try in = " + retry);
            try {
                Thread.sleep(retry);
                makeWs();
            } catch (Exception ex) {
                Log.warn("failed to reconnect" + ex);
            }
        }, "ReOpenWebSocket").start();

    }
    
    // Read and changed from the message worker and the timer thread.
    private Map<String, IceConnectJSON> sessions = new ConcurrentHashMap<>();

    /**
     * An unknown session is accepted only for an offer with sdp: a new mode-0 session is created,
     * registered, and watched every 40000 ms. If it is still not associated when the watchdog
     * runs, it is removed and stopped, and the watchdog cancels itself once the session is gone.
     * Any other message for an unknown session, or a second offer for a known one, throws.
     */
    private IceConnectJSON getICE(JsonObject message, String type) throws Exception {
        String sess = message.getString("session");
        IceConnectJSON ic = sessions.get(sess);
        if (ic == null) {
            if ("offer".equalsIgnoreCase(type) && message.containsKey("sdp")) {
                ic = mkIce(0);
                sessions.put(sess, ic);
                TimerTask cleanup = new TimerTask() {
                    @Override
                    public void run() {
                        IceConnectJSON mice = sessions.get(sess);
                        if (mice != null) {
                            if (!mice.isAssociated()) {
                                sessions.remove(sess);
                                mice.stop();
                            }
                        } else {
                            this.cancel();
                        }
                    }
                };
                try {
                    tick.schedule(cleanup, 40000, 40000);  // make sure we clear up sessions that don't associate
                } catch (Throwable t) {
                    Log.error("Problem with ICE watchdog timer" + t.getMessage());
                }
            } else {
                throw new IllegalStateException("No matching session and this isn't an offer.");
            }
        } else if ("offer".equalsIgnoreCase(type)) {

            throw new IllegalStateException("Second offer to an existing session isn't acceptable");
        }
        return ic;
    }

    /**
     * First run after five minutes, then every five minutes.
     */
    private void doGcs() {
        TimerTask gc = new TimerTask() {
            public void run() {
                Log.debug("Requesting a gc");
                System.gc();
            }
        };
        tick.schedule(gc, 300000, 300000);
    }

    void makeWs(String destUri) throws URISyntaxException {
        // Must be called before makeWs(), which reads uri.
        this.uri=new URI(destUri);
        this.makeWs();
    }
    void makeWs() throws URISyntaxException {
        // One HttpClient and builder are made on first use and reused for every reconnect.
        if (wsbuilder == null) {
            HttpClient client = HttpClient.newHttpClient();
            wsbuilder = client.newWebSocketBuilder();
        }
        // An existing socket is dropped first, so its close does not trigger another reconnect.
        if (ws != null) {
            this.dropWs();
        }
        Log.debug("ws URI is : " + uri.toASCIIString());
        // Connect attempts time out after 5000 ms, and a failed attempt reaches onConnectError on
        // an async thread.
        wsbuilder.connectTimeout(Duration.ofMillis(5000))
                .buildAsync(uri, this)
                .whenCompleteAsync((result,ex)->{
                    if (ex!=null){
                        Log.error("open failed on " + uri.toASCIIString() +" because "+ex.getMessage());
                        onConnectError(result,ex);
                    } else {
                        Log.debug("connected on " + uri.toASCIIString());                        
                    }
                });
        Log.debug("Started Connect to : " + uri.toASCIIString());
     
    }

}
