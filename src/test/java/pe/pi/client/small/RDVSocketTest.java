/*
 * Tests the device's socket client end to end. Some tests run a device in this JVM against a relay
 * started here. Some run devices and the relay as separate java processes in temp directories, and
 * some use a Fed device, which keeps its outgoing JSON in a list instead of sending it. Screen
 * records what the device shows as plain strings, with status entries in slot:value form, and
 * tests wait for given entries with waitFor, which polls every 100 ms and fails once its deadline
 * passes. Child processes use this JVM's java command and class path, write out and err files in
 * their working directory, and are killed after each test along with the relay.
 */
package pe.pi.client.small;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import hosts.RelayStandIn;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.base.dataChannel.IceConnectJSON;
import pe.pi.client.small.screen.SmallScreen;

/**
 * Caps each test, including the longest waits below, at 90 seconds.
 */
@Timeout(90)
class RDVSocketTest {

    /**
     * A whole line of 64 upper-case hex digits, a colon and a hex nonce; MULTILINE lets ^ and $
     * match each line of an out file.
     */
    private static final Pattern QR_TEXT = Pattern.compile("^[0-9A-F]{64}:[0-9A-F]+$", Pattern.MULTILINE);
    /**
     * A fresh directory for each test, so every keystore name starts as a new identity unless it
     * is reopened within the same test.
     */
    @TempDir
    Path dir;
    private final List<Process> processes = new ArrayList<>();
    private RelayStandIn relay;

    /** Keeps what the device shows. */
    static class Screen extends SmallScreen {

        final List<String> shown = new CopyOnWriteArrayList<>();

        @Override
        public void showMessage(String message) {
            shown.add(message);
        }

        @Override
        public void setStatus(String slot, String value) {
            // Records only slot:value, not the whole status line, so entries such as I:1 can be
            // matched exactly.
            shown.add(slot + ":" + value);
        }

        @Override
        public void drawQr(String text) {
            shown.add("QR " + text);
        }
    }

    /** A device fed messages by the test, that keeps what it sends and counts its sessions. */
    static class Fed extends SmallClient {

        final List<JsonObject> sent = new CopyOnWriteArrayList<>();
        /**
         * Counts mkIce calls, one for each session the device creates.
         */
        int sessions;

        Fed(SmallScreen screen, JksCertMaker cert) throws IOException {
            super(screen, cert);
        }

        @Override
        public void sendJson(JsonObject jo) {
            // Kept instead of sent, so tests can count offers and answers.
            sent.add(jo);
        }

        @Override
        public IceConnectJSON mkIce(int mode) {
            sessions++;
            return super.mkIce(mode);
        }

        List<JsonObject> answers() {
            return sent.stream().filter(m -> m.getString("type").equals("answer")).toList();
        }
    }

    @AfterEach
    void stop() throws InterruptedException {
        processes.forEach(Process::destroyForcibly);
        if (relay != null) {
            relay.stop(1000);
        }
    }

    @Test
    void connectsShowsTheQrAndReconnectsAfterAFailedConnectAndAClose() throws Exception {
        int port = freePort();
        Screen screen = new Screen();
        JksCertMaker cert = cert("a.jks");
        SmallClient device = new SmallClient(screen, cert);
        device.makeWs("ws://localhost:" + port + "/" + cert.getPrint(false));
        // The first connect happens while no relay is listening, so it fails before the relay
        // starts.
        Thread.sleep(1500);
        relay = startRelay(port);
        waitFor(10, () -> screen.shown.contains("I:1"));
        assertEquals(List.of("connecting...", "I:0", "|pipe|", "I:1"), screen.shown.subList(0, 4));
        waitFor(5, () -> screen.shown.contains("QR " + device.buildQRText()));
        relay.stop(1000);
        // Stopping the relay must show I:-1, and restarting it must bring an I:1 later than that
        // first I:-1.
        waitFor(5, () -> screen.shown.contains("I:-1"));
        relay = startRelay(port);
        waitFor(15, () -> screen.shown.lastIndexOf("I:1") > screen.shown.indexOf("I:-1"));
    }

    @Test
    void anOwnedDeviceShowsNoQrAndReopensASocketWhosePingsStopComingBackEvenFromASilentRelay() throws Exception {
        int port = freePort();
        // The relay runs as its own process so it can be paused with kill -STOP later; this needs
        // bash and a Unix-like system.
        Process relayProcess = start(dir.resolve("r"), "hosts.RelayStandIn", "" + port);
        Screen screen = new Screen();
        JksCertMaker cert = cert("a.jks");
        // Having a master makes the device owned, which is why no QR is expected below.
        cert.setMaster(cert("b.jks").getCertificate());
        SmallClient device = new SmallClient(screen, cert);
        // pingInterval is private to RDVSocket, so reflection sets it to 300 to make missed echoes
        // show up quickly.
        Field interval = RDVSocket.class.getDeclaredField("pingInterval");
        interval.setAccessible(true);
        interval.setLong(device, 300);
        String url = "ws://localhost:" + port + "/" + cert.getPrint(false);
        device.makeWs(url);
        waitFor(10, () -> screen.shown.contains("I:1"));
        // Four seconds span many ping intervals, so the absence of I:-1 shows that echoed pings
        // keep the socket up.
        Thread.sleep(4000);
        assertFalse(screen.shown.contains("I:-1"), "the relay echoes the pings");
        assertTrue(screen.shown.stream().noneMatch(s -> s.startsWith("QR")));
        // Another socket registered under this address takes the echoes.
        HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(url), new WebSocket.Listener() {
        }).join();
        waitFor(10, () -> screen.shown.contains("I:-1"));
        waitFor(10, () -> screen.shown.lastIndexOf("I:1") > screen.shown.indexOf("I:-1"));
        // A stopped relay neither echoes the pings nor answers the close.
        int reopened = screen.shown.lastIndexOf("I:1");
        new ProcessBuilder("bash", "-c", "kill -STOP " + relayProcess.pid()).start().waitFor();
        waitFor(10, () -> screen.shown.lastIndexOf("I:-1") > reopened);
        // Resuming the relay must lead to a new I:1 after the last I:-1.
        new ProcessBuilder("bash", "-c", "kill -CONT " + relayProcess.pid()).start().waitFor();
        waitFor(20, () -> screen.shown.lastIndexOf("I:1") > screen.shown.lastIndexOf("I:-1"));
    }

    @Test
    void aSocketOpenedAgainWhilePairingKeepsOnePairingTask() throws Exception {
        Fed device = new Fed(new Screen(), cert("a.jks"));
        // An address and the nonce 00 put the device in pairing before any socket opens.
        device.connectTo(cert("b.jks").getPrint(false) + ":00");
        // A WebSocket whose every method returns null, which is enough for onOpen without a
        // network.
        WebSocket socket = (WebSocket) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebSocket.class}, (proxy, method, args) -> null);
        device.onOpen(socket);
        // Two opens must still leave one pairing task, so exactly one offer is counted after two
        // seconds.
        device.onOpen(socket);
        Thread.sleep(2000);
        assertEquals(1, device.sent.stream().filter(m -> m.getString("type").equals("offer")).count());
    }

    @Test
    void strangersNeedTheRightNonsenseUntilTheDeviceIsOwnedAndFriendsNeedNone() throws Exception {
        JksCertMaker cert = cert("a.jks"), stranger = cert("b.jks"), friend = cert("c.jks");
        Fed device = new Fed(new Screen(), cert);
        String qr = device.buildQRText();
        // Json.createObjectBuilder copies the offer so that the nonsense key can be removed.
        device.textMessageTask(Json.createObjectBuilder(offer(stranger, qr)).remove("nonsense").build().toString());
        // replaceAll swaps everything after the colon, giving ADDRESS:00, so the nonsense is made
        // from the wrong nonce 00.
        device.textMessageTask(offer(stranger, qr.replaceAll(":.*", ":00")).toString());
        assertEquals(0, device.answers().size(), "no or a wrong nonsense");
        device.textMessageTask(offer(stranger, qr).toString());
        assertEquals(1, device.answers().size(), "the right nonsense");
        assertFalse(device.answers().get(0).containsKey("days"), "a stranger's certificate is unknown");

        // Making friend the master owns the device, and it also makes friend a known certificate
        // entry.
        cert.setMaster(friend.getCertificate());
        // rdv.public is unset in this JVM, so the owned device drops the stranger even with the
        // right nonsense.
        device.textMessageTask(offer(stranger, qr).toString());
        assertEquals(1, device.answers().size(), "an owned device ignores strangers");
        device.textMessageTask(Json.createObjectBuilder(offer(friend, qr)).remove("nonsense").build().toString());
        assertEquals(2, device.answers().size(), "a friend needs no nonsense");
        assertTrue(device.answers().get(1).containsKey("days"), "a friend's certificate is known");
    }

    @Test
    void sessionsRefuseASecondOfferAndStrayCandidatesAndTheWatchdogStopsUnassociatedOnes() throws Exception {
        Screen screen = new Screen();
        Fed device = new Fed(screen, cert("a.jks"));
        JsonObject offer = offer(cert("b.jks"), device.buildQRText());
        device.textMessageTask(offer.toString());
        device.textMessageTask(offer.toString());
        // A candidate copied from the offer without its sdp and carrying an unknown session id
        // must be ignored.
        device.textMessageTask(Json.createObjectBuilder(offer).remove("sdp").add("type", "candidate")
                .add("session", "unknown").add("candidate", "candidate:1 1 udp 1 localhost 9 typ host").build().toString());
        assertEquals(1, device.answers().size());
        assertEquals(1, device.sessions);
        // S: with an empty value is expected only once the watchdog stops the unassociated
        // session, within 45 seconds.
        assertFalse(screen.shown.contains("S:"));
        waitFor(45, () -> screen.shown.contains("S:"));
    }

    @Test
    void qrTextAndBluetoothCharsCarryTheAddressTheNonceAndThePrefixUntilOwned() throws Exception {
        JksCertMaker cert = cert("a.jks");
        Fed device = new Fed(new Screen(), cert);
        String plain = device.buildQRText();
        String[] bits = plain.split(":");
        assertEquals(cert.getPrint(false), bits[0]);
        assertEquals(plain.toUpperCase(), plain);
        device.setPrefixUrl("https://pair.example/");
        // With a prefix, the plain QR text follows it after a #.
        assertEquals("https://pair.example/#" + plain, device.buildQRText());
        // The 64-digit address splits at digit 32 into two values, followed by the nonce and the
        // prefix.
        assertArrayEquals(new String[]{bits[0].substring(0, 32), bits[0].substring(32), bits[1], "https://pair.example/"},
                device.getBTchars());
        cert.setMaster(cert("b.jks").getCertificate());
        assertNull(device.getBTchars());
    }

    @Test
    void theNonsenseIsTheSha256OfToNonceFrom() throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest("TO:AB12:FROM".getBytes(StandardCharsets.UTF_8));
        // %064X keeps leading zeros that BigInteger drops, so the expected value is always 64
        // upper-case digits.
        assertEquals(String.format("%064X", new BigInteger(1, d)), RDVSocket.mkNonsense("TO", "FROM", "AB12"));
    }

    @Test
    void aDevicePairsWithAnotherThroughTheRelayAndEachKeepsTheOtherAsMaster() throws Exception {
        int port = freePort();
        relay = startRelay(port);
        String url = "ws://localhost:" + port + "/";
        Path a = dir.resolve("a"), b = dir.resolve("b");
        start(a, "pe.pi.client.small.SmallClient", url);
        String qr = qrText(a);
        // Device b gets a's QR text and pairs with it through the relay.
        start(b, "pe.pi.client.small.SmallClient", url, qr);
        // Waits until the owned files in both working directories read 0.
        waitFor(20, () -> read(a.resolve("owned")).equals("0") && read(b.resolve("owned")).equals("0"));
        // device.jks is the default keystore path, relative to each process's working directory.
        JksCertMaker certA = new JksCertMaker(a.resolve("device.jks").toString());
        JksCertMaker certB = new JksCertMaker(b.resolve("device.jks").toString());
        assertTrue(qr.startsWith(certA.getPrint(false)), "the address is the keystore's");
        assertEquals(certB.getPrint(true), certA.getMasterPrint());
        assertEquals(certA.getPrint(true), certB.getMasterPrint());
    }

    @Test
    void theAppsChannelsReachTheEndpointOfTheirLabelAndLedSetsTheLedFile() throws Exception {
        int port = freePort();
        relay = startRelay(port);
        String url = "ws://localhost:" + port + "/";
        Path d = dir.resolve("d");
        // Public mode lets a stranger with the right nonsense connect even after the device is
        // owned, so the second app can also get in.
        start(d, "-Drdv.public=true", "pe.pi.client.small.SmallClient", url);
        String qr = qrText(d);
        Process other = start(dir.resolve("app1"), "pe.pi.client.small.AppStandIn", url, qr, "other", "1");
        assertTrue(other.waitFor(20, SECONDS) && other.exitValue() == 0);
        // A:0 in the device's output shows the first association ended.
        waitFor(5, () -> read(d.resolve("out")).contains("A:0"));
        // No endpoint maps the label other, so no led file is written.
        assertFalse(Files.exists(d.resolve("led")), "a label with no endpoint");
        Process led = start(dir.resolve("app2"), "pe.pi.client.small.AppStandIn", url, qr, "led", "1");
        assertTrue(led.waitFor(20, SECONDS) && led.exitValue() == 0);
        // LedEndPoint writes 1 to led, the default rdv.led path in the device's working directory.
        waitFor(5, () -> read(d.resolve("led")).equals("1"));
        assertEquals("0", read(d.resolve("owned")));
    }

    /**
     * The same name within one test reopens the same file, and so the same identity.
     */
    private JksCertMaker cert(String name) throws Exception {
        return new JksCertMaker(dir.resolve(name).toString());
    }

    /** An offer from far, carrying the nonsense that the QR text gives. */
    private static JsonObject offer(JksCertMaker far, String qrText) {
        // The mid data and days 1 are fixed; the QR text supplies the device's address as the to
        // field and the nonce for the nonsense.
        IceConnectJSON ic = new IceConnectJSON(far);
        ic.setMid("data");
        return ic.mkOffer(qrText, 1);
    }

    private static RelayStandIn startRelay(int port) {
        RelayStandIn r = new RelayStandIn(port);
        r.start();
        return r;
    }

    private static int freePort() throws IOException {
        // Binds port 0 to find a free port and releases it before returning, so the port is only
        // likely, not sure, to be free when used.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private Process start(Path wd, String... args) throws IOException {
        Files.createDirectories(wd);
        // Runs the same java binary as this JVM, or java from the path when that is unknown, with
        // this JVM's class path.
        List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path")));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(wd.toFile())
                .redirectOutput(wd.resolve("out").toFile()).redirectError(wd.resolve("err").toFile()).start();
        processes.add(p);
        return p;
    }

    private static String qrText(Path wd) {
        // Waits up to 20 seconds for a QR line, then matches again to return it.
        waitFor(20, () -> QR_TEXT.matcher(read(wd.resolve("out"))).find());
        Matcher m = QR_TEXT.matcher(read(wd.resolve("out")));
        m.find();
        return m.group();
    }

    private static String read(Path f) {
        try {
            return Files.readString(f);
        } catch (IOException x) {
            // A missing or unreadable file reads as empty, so waitFor keeps polling until the file
            // appears.
            return "";
        }
    }

    private static void waitFor(int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // Fails only when a check that comes after the deadline is false, so a condition that
            // is already true returns at once.
            assertTrue(System.currentTimeMillis() < end, "timed out");
            try {
                Thread.sleep(100);
            } catch (InterruptedException x) {
                // Interruption becomes unchecked, so the polling loop needs no throws clause.
                throw new IllegalStateException(x);
            }
        }
    }
}
